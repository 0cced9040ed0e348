/*
 * Shows a 3D model in an applet using a software renderer. init reads applet parameters and builds
 * the buffers, light and matrices. run, on the thread that start creates, loads the model and
 * prepares the background, cartoon texturing and optional shadow, then loops drawing frames. Mouse
 * handlers change the shared rotation and position fields and set needsRender, while the public
 * setters and the reset icon set dirty for one frame. Anti-aliased frames render into a larger
 * buffer that is scaled down into frameBuffer, whose pixels feed renderedImage. paint layers the
 * icons and debug text over that image offscreen before copying it to the screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import veldavel.lower.BoundingBox;
import veldavel.lower.FrameBuffer;
import veldavel.lower.HeightMap;
import veldavel.lower.Light;
import veldavel.lower.Material;
import veldavel.lower.Matrix4;
import veldavel.lower.MipmapSampler;
import veldavel.lower.SoftwareRenderer;
import veldavel.lower.TextureImage;
import veldavel.lower.TriangleMesh;
import veldavel.lower.UvMapper;
import veldavel.lower.Vector3;
import veldavel.lower.Vertex;
import veldavel.lower.Viewport;
import veldavel.upper.SceneStats;
import veldavel.upper.SceneNode;

/**
 * Runs as an applet, as the Runnable behind its own render thread, and as its own mouse and key
 * listener. Fields such as modelRotation, modelTranslation, needsRender and dirty are therefore
 * written by AWT event handlers and read by run on the render thread.
 */
public class J3DViewer extends Applet implements Runnable, MouseListener, MouseMotionListener, KeyListener {
    /**
     * Main renderer, built in init. run points it at frameBuffer or supersampleBuffer, changing
     * its viewport with it, depending on whether the frame is anti-aliased.
     */
    SoftwareRenderer renderer;
    /**
     * Output buffer, one pixel wider and taller than the applet. Its pixel array backs
     * renderedImage through the MemoryImageSource built in run.
     */
    FrameBuffer frameBuffer;
    /**
     * Larger render target for anti-aliased frames, scaled by 1.25, 1.5 or 2 in each direction
     * according to antiAliasQuality. run scales its result back down into frameBuffer.
     */
    FrameBuffer supersampleBuffer;
    Viewport viewport;
    Viewport supersampleViewport;
    Light light;
    /**
     * Accumulated model rotation. Drags and auto-rotation post-multiply onto it, and the reset
     * icon rebuilds it from InitRotAngle.
     */
    Matrix4 modelRotation;
    /**
     * Holds the translation (modelX, modelY, -modelZ). Pan, zoom and reset rebuild it.
     */
    Matrix4 modelTranslation;
    /**
     * The view and projection matrices are both rebuilt on every rendered frame; they are kept as
     * fields only so the objects are reused.
     */
    Matrix4 viewTransform;
    Matrix4 projectionTransform;
    /**
     * Loaded model, null until the loader in run returns. The public setters test initialized
     * rather than this field.
     */
    SceneStats model;
    /**
     * Ground quad that carries the blurred shadow texture. It stays null until buildShadowModel
     * first runs.
     */
    Material shadowObject = null;
    /**
     * Named material specs from the loader, searched by name in changeMaterial.
     */
    ModelPart[] materials;
    /**
     * The thread running run. run loops only while this field still names the current thread, so
     * stop ends the loop by clearing it.
     */
    Thread animationThread = null;
    /**
     * Image fed from frameBuffer's pixels. It is null until run reaches its render loop, so paint
     * draws nothing before then.
     */
    Image renderedImage = null;
    /**
     * Composition target for paint. The rendered frame, icons and debug text are drawn here before
     * a single copy to the screen.
     */
    Image offscreenImage = null;
    /**
     * Pointer position at the last press or handled drag step; drag deltas are measured from it.
     */
    int lastMouseX;
    int lastMouseY;
    /**
     * Centre of the model's bounding box, set in run. centerZ feeds the zoom limit.
     */
    float centerX;
    float centerY;
    float centerZ;
    /**
     * Model offset from the camera. modelZ is kept as a positive distance and negated wherever a
     * translation is built.
     */
    float modelX;
    float modelY;
    float modelZ;
    /**
     * Starting modelZ. Pan and zoom steps are multiplied by it, so the same drag moves a farther
     * model by more. Example: with 500, a drag across a quarter of the width pans 0.25 * 0.35 *
     * 500 = 43.75 units.
     */
    float moveScale;
    /**
     * Half the bounding-box diagonal, set in run. It is used for the zoom limit and the outline
     * width.
     */
    float modelRadius;
    /**
     * Pressed state for each key code below 256. Only Shift and Control are read, and only in
     * mouseDragged.
     */
    boolean[] keyDown;
    /**
     * lastTime and currentTime time the auto-rotation step; fpsStartTime and fpsNow time the debug
     * frame rate.
     */
    long lastTime;
    long currentTime;
    long fpsStartTime;
    long fpsNow;
    /**
     * When the last moving drag ended. Auto-rotation resumes two seconds after it.
     */
    long lastReleaseTime;
    float fps = 0.0F;
    /**
     * Frames since fpsStartTime, reset each time paint recomputes fps.
     */
    int frameCount = 0;
    /**
     * Face count returned by the last main model draw, shown in the debug text.
     */
    int drawnFaces = 0;
    boolean autoRotate = false;
    /**
     * Decides whether frames not already forced by fullTimeAntiAlias use the supersample buffer.
     */
    boolean useAntiAlias = false;
    /**
     * Keeps the loop rendering on every iteration. It is cleared after the anti-aliased frame that
     * follows a release.
     */
    boolean needsRender = true;
    /**
     * Set on mouse release so that the next rendered frame is the last one before idling.
     */
    boolean releasePending = false;
    /**
     * One-shot request for a single frame. The public setters, the reset icon and updateSoftShadow
     * set it, and it is cleared as the frame starts.
     */
    boolean dirty = false;
    /**
     * Asks the render loop to rebuild the shadow quad before its next frame.
     */
    boolean shadowDirty = false;
    /**
     * Set at the end of setup in run. Each public setter does nothing while it is false.
     */
    boolean initialized = false;
    boolean rendering = false;
    /**
     * Set only when the pointer actually moved during a drag, so a press without movement does not
     * trigger the release frame.
     */
    boolean dragged = false;
    /**
     * Background image file, or null to clear to backColor. It also decides how buildShadowModel
     * colours the shadow texture.
     */
    String backImageName = null;
    int backColor = 0x506070;
    /**
     * Texture filter passed to the loader: 1 by default, 2 for BILINEAR, 3 for TRILINEAR.
     */
    int texFilter = 1;
    /**
     * 1 is FLAT, 2 the default, 3 PHONG and 4 CARTOON. The value 4 switches run to the
     * lookup-texture and outline path.
     */
    int shadingMode = 2;
    /**
     * 1 is POINT, 2 WIREFRAME and 3 the default. The mode is applied to the model's top-level
     * nodes.
     */
    int fillMode = 3;
    boolean lightingEnabled = false;
    /**
     * Light direction. It is used for the renderer light and, once normalized, for cartoon
     * shading.
     */
    float litDirX = -1.0F;
    float litDirY = -1.0F;
    float litDirZ = -1.0F;
    float ambientR = 1.0F;
    float ambientG = 1.0F;
    float ambientB = 1.0F;
    float diffuseR = 1.0F;
    float diffuseG = 1.0F;
    float diffuseB = 1.0F;
    boolean specularEnabled = false;
    float specularR = 1.0F;
    float specularG = 1.0F;
    float specularB = 1.0F;
    boolean softShadowEnabled = false;
    /**
     * How far below the model's lowest point the shadow quad lies.
     */
    float softShadowDistance = 0.0F;
    int softShadowColor = 0x282828;
    /**
     * Strength passed to each bump map, once, in run.
     */
    float bumpIntensity = 0.2F;
    /**
     * Field of view in radians for setPerspective. The FieldOfView parameter is read in degrees.
     */
    float fieldOfView = this.toRadians(45.0F);
    /**
     * When true, every frame is anti-aliased, not only the idle ones.
     */
    boolean fullTimeAntiAlias = false;
    /**
     * Auto-rotation speeds in radians per second. run multiplies them by the seconds since the
     * last rotated frame.
     */
    float rotSpeedX = 0.0F;
    float rotSpeedY = 0.0F;
    float rotSpeedZ = 0.0F;
    /**
     * Starting Euler angles in radians. The reset icon restores them too.
     */
    float initRotX = 0.0F;
    float initRotY = 0.0F;
    float initRotZ = 0.0F;
    /**
     * Each control icon is an image plus its top-left position and the size PixelGrabber measured.
     * The size stays 0 when no icon is given or the grab is interrupted.
     */
    Image rotateIcon = null;
    int rotateIconX;
    int rotateIconY;
    int rotateIconWidth;
    int rotateIconHeight;
    /**
     * Set by mousePressed when the press lands on the icon. It then chooses the drag action
     * regardless of buttons and keys.
     */
    boolean draggingRotateIcon = false;
    Image zoomIcon = null;
    int zoomIconX;
    int zoomIconY;
    int zoomIconWidth;
    int zoomIconHeight;
    boolean draggingZoomIcon = false;
    Image panIcon = null;
    int panIconX;
    int panIconY;
    int panIconWidth;
    int panIconHeight;
    boolean draggingPanIcon = false;
    Image resetIcon = null;
    int resetIconX;
    int resetIconY;
    int resetIconWidth;
    int resetIconHeight;
    /**
     * Turned on by the mere presence of DisplayDebugInfo, whose value is the text colour in hex.
     */
    boolean debugInfo = false;
    int debugColor = 0xffffff;
    /**
     * 0, 1 or 2, giving a supersample buffer 1.25, 1.5 or 2 times the frame size in each
     * direction.
     */
    int antiAliasQuality = 2;
    /**
     * Outline thickness factor for cartoon shading, scaled by modelZ / modelRadius.
     */
    float edgePower = 0.5F;

    /**
     * Applies the named material spec to every mesh whose name starts with objectPrefix, ignoring
     * case, then asks for one redraw. Example: prefix "door" matches "Door_L" and "DOORFRAME" but
     * not "Do". The method does nothing before run finishes setup.
     */
    public void changeMaterial(String objectPrefix, String materialName) {
        if (this.initialized) {
            TriangleMesh[] meshes = this.model.getRoot().getAllObjects();

            for (int i = 0; i < meshes.length; ++i) {
                String meshName = ((Material) meshes[i]).getName();
                // Names shorter than the prefix are skipped so that substring stays in range.
                if (meshName.length() >= objectPrefix.length()) {
                    String head = meshName.substring(0, objectPrefix.length());
                    if (objectPrefix.equalsIgnoreCase(head)) {
                        // Every spec whose name equals materialName is applied in array order, so
                        // if names repeat, the later matches overwrite the earlier ones' values.
                        for (int j = 0; j < this.materials.length; ++j) {
                            if (materialName.equals(this.materials[j].name)) {
                                this.applyMaterial((Material) meshes[i], this.materials[j]);
                            }
                        }
                    }
                }
            }

            // Set even when nothing matched, so the loop draws one frame regardless.
            this.dirty = true;
        }
    }

    // Fills the frame buffer with the background image, repeating it as needed.
    private void tileTexture(TextureImage image) {
        // Copies row by row, wrapping both source indices, so the image repeats from the top-left
        // corner. Example: a 100-row image on a 241-row buffer fills rows 0-99, 100-199 and
        // 200-240 from source rows 0-99, 0-99 and 0-40.
        int[] srcPixels = image.getPixels();
        int[] dstPixels = this.frameBuffer.getPixels();
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int dstWidth = this.frameBuffer.getWidth();
        int dstHeight = this.frameBuffer.getHeight();
        int y = 0;

        int srcRow;
        // srcY is reset inside the body before it is used, so it never indexes past the last
        // source row.
        for (int srcY = 0; y < dstHeight; ++srcY) {
            if (srcY >= srcHeight) {
                srcY = 0;
            }

            srcRow = srcWidth * srcY;
            int dstRow = dstWidth * y;
            int x = 0;

            for (int srcX = 0; x < dstWidth; ++srcX) {
                if (srcX >= srcWidth) {
                    srcX = 0;
                }

                dstPixels[dstRow + x] = srcPixels[srcRow + srcX];
                ++x;
            }

            ++y;
        }

    }

    // Fills the supersample buffer with the background image; at high quality each pixel becomes a 2x2 block.
    private void scaleTexture(TextureImage image) {
        int[] srcPixels = image.getPixels();
        int[] dstPixels = this.supersampleBuffer.getPixels();
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int dstWidth = this.supersampleBuffer.getWidth();
        int dstHeight = this.supersampleBuffer.getHeight();
        int y;
        int srcY;
        int srcRow;
        int dstRow;
        int x;
        int srcX;
        int color;
        // At quality 0 and 1, run has already enlarged the image by the supersample factor, so
        // this branch only copies and tiles it one pixel for one.
        if (this.antiAliasQuality != 2) {
            y = 0;
            srcY = 0;

            while (y < dstHeight) {
                if (srcY == srcHeight) {
                    srcY = 0;
                }

                srcRow = srcWidth * srcY;
                dstRow = dstWidth * y;
                x = 0;

                for (srcX = 0; x < dstWidth; ++srcX) {
                    if (srcX == srcWidth) {
                        srcX = 0;
                    }

                    dstPixels[dstRow + x] = srcPixels[srcRow + srcX];
                    ++x;
                }

                ++y;
                ++srcY;
            }
        } else {
            y = 0;
            srcY = 0;

            while (y < dstHeight) {
                if (srcY >= srcHeight) {
                    srcY = 0;
                }

                srcRow = srcWidth * srcY;
                dstRow = dstWidth * y;
                x = 0;

                // Writes each source pixel into a 2x2 block and steps x and y by 2. This relies on
                // the even buffer size that width << 1 and height << 1 give in init. Example:
                // source pixel (5, 3) fills destination pixels (10, 6), (11, 6), (10, 7) and (11,
                // 7).
                for (srcX = 0; x < dstWidth; x += 2) {
                    if (srcX >= srcWidth) {
                        srcX = 0;
                    }

                    color = srcPixels[srcRow + srcX];
                    dstPixels[dstRow + x] = color;
                    dstPixels[dstRow + x + 1] = color;
                    dstPixels[dstRow + dstWidth + x] = color;
                    dstPixels[dstRow + dstWidth + x + 1] = color;
                    ++srcX;
                }

                y += 2;
                ++srcY;
            }
        }

    }

    // Renders the model from above into a 256x256 buffer, blurs the result and
    // builds a textured ground quad below the model that shows it as a soft shadow.
    private void buildShadowModel() {
        // Uses its own renderer and 256x256 buffer, so the main renderer's target, viewport and
        // matrices are left untouched. The 256 also fixes the shifts and offsets in the blur loop
        // below.
        SoftwareRenderer renderer = new SoftwareRenderer();
        FrameBuffer shadowBuffer = new FrameBuffer(256, 256, 3);
        shadowBuffer.setClearColor(-1);
        renderer.setTarget(shadowBuffer);
        Viewport viewport = new Viewport(0, 0, 256, 256, 50000.0F, 100000.0F);
        renderer.setViewport(viewport);
        Matrix4 identity = new Matrix4();
        identity.setIdentity();
        renderer.setMatrix(1, identity, 0);
        BoundingBox bounds = this.model.getBounds();
        // Widens the X and Z extents by 20%, scaling about the origin rather than the box centre.
        // Example: X from -10 to 30 becomes -12 to 36.
        float maxX = bounds.max.x * 1.2F;
        float minX = bounds.min.x * 1.2F;
        float maxZ = bounds.max.z * 1.2F;
        float minZ = bounds.min.z * 1.2F;
        Matrix4 view = new Matrix4();
        // The camera sits at the box centre in X and Z, at the model's lowest Y, and aims along Y
        // toward y = 0. The orthographic projection below covers the widened XZ rectangle.
        view.setLookAt(new Vector3((maxX + minX) * 0.5F, bounds.min.y, (maxZ + minZ) * 0.5F), new Vector3((maxX + minX) * 0.5F, 0.0F, (maxZ + minZ) * 0.5F), 0.0F);
        renderer.setMatrix(2, view, 0);
        float sizeX = maxX - minX;
        float sizeZ = maxZ - minZ;
        Matrix4 projection = new Matrix4();
        projection.setOrthographic(sizeX, sizeZ, viewport);
        renderer.setMatrix(3, projection, 0);
        // In this pass, setting 16, which init ties to lightingEnabled, is off, and setting 12,
        // which init ties to shadingMode, is 1. The rest match the main renderer except setting 3,
        // which is 2 here as in the cartoon outline draw.
        renderer.setSetting(14, 1);
        renderer.setSetting(16, 0);
        renderer.setSetting(13, 0);
        renderer.setSetting(3, 2);
        renderer.setSetting(12, 1);
        renderer.setSetting(6, 1);
        renderer.setSetting(5, 1);
        renderer.setSetting(9, 1);
        shadowBuffer.clearBuffers(3);
        TriangleMesh[] meshes = this.model.getRoot().getAllObjects();
        // For each mesh, the channel whose param 1 was temporarily changed from 3, or -1 if none,
        // so it can be restored after the draw.
        int[] savedChannels = new int[meshes.length];

        int j;
        for (int i = 0; i < meshes.length; ++i) {
            Material mesh = (Material) meshes[i];
            Vertex[] vertices = mesh.getVertices();

            // Every vertex becomes opaque black for this pass, giving a silhouette whose low byte
            // is 0. The colours are rebuilt from colorRed/Green/Blue after the draw.
            for (j = 0; j < vertices.length; ++j) {
                vertices[j].color = 0xff000000;
            }

            // Only the first of channels 0 and 1 whose param 1 is 3 is switched to 1. If channel 0
            // misses, -1 is stored and then overwritten if channel 1 matches.
            for (int channel = 0; channel < 2; ++channel) {
                if (mesh.getChannelParam(channel, 1) == 3) {
                    mesh.setChannelParam(channel, 1, 1);
                    savedChannels[i] = channel;
                    break;
                }

                savedChannels[i] = -1;
            }
        }

        renderer.beginFrame();
        // The shared model's transform and offset are overwritten here; run sets both again before
        // each main draw.
        this.model.setTransform(identity);
        this.model.setOffset(0.0F, 0.0F, 0.0F);
        this.model.draw(renderer);
        renderer.endFrame();

        int k;
        for (int i = 0; i < meshes.length; ++i) {
            Material mesh = (Material) meshes[i];
            // Restores vertex colours the same way run sets them: 40% of the material colour in
            // cartoon mode, full colour otherwise. Example: colorRed 1.0 gives 102 in cartoon mode
            // and 255 otherwise.
            if (this.shadingMode == 4) {
                j = 0xff000000 | (int) (mesh.colorRed * 255.0F * 0.4F) << 16 | (int) (mesh.colorGreen * 255.0F * 0.4F) << 8 | (int) (mesh.colorBlue * 255.0F * 0.4F);
                Vertex[] vertices = mesh.getVertices();

                for (k = 0; k < vertices.length; ++k) {
                    vertices[k].color = j;
                }
            } else {
                mesh.setVertexColor(0xff000000 | (int) (mesh.colorRed * 255.0F) << 16 | (int) (mesh.colorGreen * 255.0F) << 8 | (int) (mesh.colorBlue * 255.0F));
            }

            // Puts back param 1 = 3 on the channel changed above.
            if (savedChannels[i] != -1) {
                mesh.setChannelParam(savedChannels[i], 1, 3);
            }
        }

        int[] pixels = shadowBuffer.getPixels();
        float[] depths = shadowBuffer.getDepths();

        int i;
        for (i = 0; i < pixels.length; ++i) {
            // A pixel counts as covered when the reciprocal of its stored depth is below the
            // viewport's far value of 100000. Covered pixels keep the silhouette's low byte of 0
            // and the rest become 255, leaving a one-byte light value per pixel.
            if (1.0F / depths[i] < 100000.0F) {
                pixels[i] = pixels[i] & 255;
            } else {
                pixels[i] = 255;
            }
        }

        // three passes of a 3x3 box blur
        for (i = 0; i < 3; ++i) {
            // Rows and columns 0 and 255 are skipped so all eight neighbours stay inside the
            // buffer. The blur writes in place, so the pixels above and to the left have already
            // been averaged in the same pass.
            for (j = 1; j < 255; ++j) {
                for (k = 1; k < 255; ++k) {
                    int index = (j << 8) + k;
                    pixels[index] = ((pixels[index - 256 - 1] & 255) + (pixels[index - 256] & 255) + (pixels[index - 256 + 1] & 255) + (pixels[index - 1] & 255) + (pixels[index] & 255) + (pixels[index + 1] & 255) + (pixels[index + 256 - 1] & 255) + (pixels[index + 256] & 255) + (pixels[index + 256 + 1] & 255)) / 9;
                    // Values above 250 snap to 255, so the faint edge of the blur counts as fully
                    // lit and the next step treats it as no shadow. Example: eight neighbours of
                    // 255 and one of 0 give 2040 / 9 = 226, which stays.
                    if (pixels[index] > 250) {
                        pixels[index] = 255;
                    }
                }
            }
        }

        // With a background image, the texture holds alpha (255 - light) over softShadowColor, and
        // fully lit pixels become 0, with zero alpha. Example: light 55 gives alpha 200.
        if (this.backImageName != null) {
            for (i = 0; i < pixels.length; ++i) {
                int value = pixels[i];
                if ((value & 255) != 255) {
                    pixels[i] = 255 - (value & 255) << 24 | this.softShadowColor & 0xffffff;
                } else {
                    pixels[i] = 0;
                }
            }
        } else {
            // Without a background image, each shadow pixel is an opaque blend toward backColor
            // with every channel raised by 1 and clamped to 255. Lit pixels take that adjusted
            // colour.
            int backRed = ((this.backColor & 0xff0000) >> 16) + 1;
            int backGreen = ((this.backColor & 0xff00) >> 8) + 1;
            int backBlue = (this.backColor & 255) + 1;
            if (backRed > 255) {
                backRed = 255;
            }

            if (backGreen > 255) {
                backGreen = 255;
            }

            if (backBlue > 255) {
                backBlue = 255;
            }

            int shadowRed = (this.softShadowColor & 0xff0000) >> 16;
            int shadowGreen = (this.softShadowColor & 0xff00) >> 8;
            int shadowBlue = this.softShadowColor & 255;

            for (i = 0; i < pixels.length; ++i) {
                int value = pixels[i];
                if ((value & 255) != 255) {
                    int light = value & 255;
                    // The blend weights are (255 - light) and light, and the sum is shifted right
                    // by 8. Example: shadow channel 0, background channel 101, light 128: (0 * 127
                    // + 101 * 128) >> 8 = 50.
                    pixels[i] = 0xff000000 | shadowRed * (255 - light) + backRed * light >> 8 << 16 | shadowGreen * (255 - light) + backGreen * light >> 8 << 8 | shadowBlue * (255 - light) + backBlue * light >> 8;
                } else {
                    pixels[i] = 0xff000000 | backRed << 16 | backGreen << 8 | backBlue;
                }
            }
        }

        // The shadow buffer itself becomes level 0 of the texture, with filter mode 1.
        MipmapSampler sampler = new MipmapSampler();
        sampler.putLevel(0, shadowBuffer);
        sampler.setFilterMode(1);
        // The quad spans the widened XZ rectangle at this height. Its UVs put (minX, minZ) at (0,
        // 0) and (maxX, maxZ) at (1, 1).
        float groundY = bounds.min.y - this.softShadowDistance;
        Vertex[] quad = new Vertex[4];
        quad[0] = new Vertex();
        quad[0].posX = minX;
        quad[0].posY = groundY;
        quad[0].posZ = maxZ;
        quad[0].uCoords = new float[1];
        quad[0].uCoords[0] = 0.0F;
        quad[0].vCoords = new float[1];
        quad[0].vCoords[0] = 1.0F;
        quad[0].specularColor = -1;
        quad[1] = new Vertex();
        quad[1].posX = minX;
        quad[1].posY = groundY;
        quad[1].posZ = minZ;
        quad[1].uCoords = new float[1];
        quad[1].uCoords[0] = 0.0F;
        quad[1].vCoords = new float[1];
        quad[1].vCoords[0] = 0.0F;
        quad[1].specularColor = -1;
        quad[2] = new Vertex();
        quad[2].posX = maxX;
        quad[2].posY = groundY;
        quad[2].posZ = minZ;
        quad[2].uCoords = new float[1];
        quad[2].uCoords[0] = 1.0F;
        quad[2].vCoords = new float[1];
        quad[2].vCoords[0] = 0.0F;
        quad[2].specularColor = -1;
        quad[3] = new Vertex();
        quad[3].posX = maxX;
        quad[3].posY = groundY;
        quad[3].posZ = maxZ;
        quad[3].uCoords = new float[1];
        quad[3].uCoords[0] = 1.0F;
        quad[3].vCoords = new float[1];
        quad[3].vCoords[0] = 1.0F;
        quad[3].specularColor = -1;
        // Two triangles, 0-2-1 and 0-3-2, cover the four corners.
        int[] indices = new int[]{0, 2, 1, 0, 3, 2};
        this.shadowObject = new Material();
        this.shadowObject.setMesh(quad, indices);
        this.shadowObject.computeNormals();
        this.shadowObject.updateBounds();
        // Channel 0 gets params 1 = 4 and 2 = 3. With a background image it also gets 4 = 4 and 5
        // = 3, the same pair applyMaterial adds for colour maps with alpha.
        this.shadowObject.setTranslucent(true);
        this.shadowObject.setSampler(0, sampler);
        this.shadowObject.setChannelParam(0, 1, 4);
        this.shadowObject.setChannelParam(0, 2, 3);
        if (this.backImageName != null) {
            this.shadowObject.setChannelParam(0, 4, 4);
            this.shadowObject.setChannelParam(0, 5, 3);
        }

    }

    /**
     * Reads applet parameters into fields. An absent parameter keeps the field's initial value,
     * except ModelPosition, BackImage, the icons and DisplayDebugInfo, which are reset. Vector
     * values split on whitespace, parentheses and commas, so "(0, 10, 300)" and "0 10 300" read
     * the same. Fewer than three numbers throws NoSuchElementException, and bad numbers throw
     * NumberFormatException, out of init.
     */
    private void readParameters() {
        StringTokenizer tokenizer;
        if (this.getParameter("ModelPosition") != null) {
            tokenizer = new StringTokenizer(this.getParameter("ModelPosition"), " \t\n\r\f(),");
            this.modelX = Float.parseFloat(tokenizer.nextToken());
            this.modelY = Float.parseFloat(tokenizer.nextToken());
            this.modelZ = Float.parseFloat(tokenizer.nextToken());
        } else {
            this.modelX = 0.0F;
            this.modelY = 0.0F;
            this.modelZ = 500.0F;
        }

        // moveScale is taken after ModelPosition is parsed, so it is the starting distance, 500 by
        // default.
        this.moveScale = this.modelZ;
        if (this.getParameter("BackImage") != null) {
            this.backImageName = this.getParameter("BackImage");
        } else {
            this.backImageName = null;
        }

        if (this.getParameter("BackColor") != null) {
            // Parsed as bare hex digits with no prefix.
            this.backColor = Integer.parseInt(this.getParameter("BackColor"), 16);
        }

        // Names are matched ignoring case; an unknown name leaves the default 1.
        if (this.getParameter("TexFiltering") != null) {
            if (this.getParameter("TexFiltering").equalsIgnoreCase("BILINEAR")) {
                this.texFilter = 2;
            }

            if (this.getParameter("TexFiltering").equalsIgnoreCase("TRILINEAR")) {
                this.texFilter = 3;
            }
        }

        // Any other value keeps the default 2.
        if (this.getParameter("ShadingMode") != null) {
            if (this.getParameter("ShadingMode").equalsIgnoreCase("FLAT")) {
                this.shadingMode = 1;
            }

            if (this.getParameter("ShadingMode").equalsIgnoreCase("PHONG")) {
                this.shadingMode = 3;
            }

            if (this.getParameter("ShadingMode").equalsIgnoreCase("CARTOON")) {
                this.shadingMode = 4;
            }
        }

        // Any other value keeps the default 3.
        if (this.getParameter("FillMode") != null) {
            if (this.getParameter("FillMode").equalsIgnoreCase("POINT")) {
                this.fillMode = 1;
            }

            if (this.getParameter("FillMode").equalsIgnoreCase("WIREFRAME")) {
                this.fillMode = 2;
            }
        }

        // Any value other than true, in any case, turns lighting off.
        if (this.getParameter("LightingEnable") != null) {
            if (this.getParameter("LightingEnable").equalsIgnoreCase("true")) {
                this.lightingEnabled = true;
            } else {
                this.lightingEnabled = false;
            }
        }

        if (this.getParameter("LitDirection") != null) {
            tokenizer = new StringTokenizer(this.getParameter("LitDirection"), " \t\n\r\f(),");
            this.litDirX = Float.parseFloat(tokenizer.nextToken());
            this.litDirY = Float.parseFloat(tokenizer.nextToken());
            this.litDirZ = Float.parseFloat(tokenizer.nextToken());
        }

        if (this.getParameter("LitAmbient") != null) {
            tokenizer = new StringTokenizer(this.getParameter("LitAmbient"), " \t\n\r\f(),");
            this.ambientR = Float.parseFloat(tokenizer.nextToken());
            this.ambientG = Float.parseFloat(tokenizer.nextToken());
            this.ambientB = Float.parseFloat(tokenizer.nextToken());
        }

        if (this.getParameter("LitDiffuse") != null) {
            tokenizer = new StringTokenizer(this.getParameter("LitDiffuse"), " \t\n\r\f(),");
            this.diffuseR = Float.parseFloat(tokenizer.nextToken());
            this.diffuseG = Float.parseFloat(tokenizer.nextToken());
            this.diffuseB = Float.parseFloat(tokenizer.nextToken());
        }

        if (this.getParameter("SpecularEnable") != null) {
            if (this.getParameter("SpecularEnable").equalsIgnoreCase("true")) {
                this.specularEnabled = true;
            } else {
                this.specularEnabled = false;
            }
        }

        if (this.getParameter("LitSpecular") != null) {
            tokenizer = new StringTokenizer(this.getParameter("LitSpecular"), " \t\n\r\f(),");
            this.specularR = Float.parseFloat(tokenizer.nextToken());
            this.specularG = Float.parseFloat(tokenizer.nextToken());
            this.specularB = Float.parseFloat(tokenizer.nextToken());
        }

        if (this.getParameter("SoftShadowEnable") != null) {
            if (this.getParameter("SoftShadowEnable").equalsIgnoreCase("true")) {
                this.softShadowEnabled = true;
                // The distance is read only when shadows are enabled.
                if (this.getParameter("SoftShadowDistance") != null) {
                    this.softShadowDistance = Float.parseFloat(this.getParameter("SoftShadowDistance"));
                }
            } else {
                this.softShadowEnabled = false;
            }
        }

        if (this.getParameter("SoftShadowColor") != null) {
            // Masked to 24 bits, so any alpha digits given are dropped.
            this.softShadowColor = Integer.parseInt(this.getParameter("SoftShadowColor"), 16) & 0xffffff;
        }

        if (this.getParameter("BumpIntensity") != null) {
            this.bumpIntensity = Float.parseFloat(this.getParameter("BumpIntensity"));
        }

        if (this.getParameter("FieldOfView") != null) {
            this.fieldOfView = this.toRadians(Float.parseFloat(this.getParameter("FieldOfView")));
        }

        if (this.getParameter("FullTimeFSAA") != null) {
            if (this.getParameter("FullTimeFSAA").equalsIgnoreCase("true")) {
                this.fullTimeAntiAlias = true;
            } else {
                this.fullTimeAntiAlias = false;
            }
        }

        // Any unrecognised value falls back to 2, the same as HIGH.
        if (this.getParameter("QualityOfAntiAlias") != null) {
            if (this.getParameter("QualityOfAntiAlias").equalsIgnoreCase("LOW")) {
                this.antiAliasQuality = 0;
            } else if (this.getParameter("QualityOfAntiAlias").equalsIgnoreCase("MIDDLE")) {
                this.antiAliasQuality = 1;
            } else if (this.getParameter("QualityOfAntiAlias").equalsIgnoreCase("HIGH")) {
                this.antiAliasQuality = 2;
            } else {
                this.antiAliasQuality = 2;
            }
        }

        // Given in degrees per second and stored in radians.
        if (this.getParameter("InitRotSpeed") != null) {
            tokenizer = new StringTokenizer(this.getParameter("InitRotSpeed"), " \t\n\r\f(),");
            this.rotSpeedX = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
            this.rotSpeedY = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
            this.rotSpeedZ = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
        }

        if (this.getParameter("InitRotAngle") != null) {
            tokenizer = new StringTokenizer(this.getParameter("InitRotAngle"), " \t\n\r\f(),");
            this.initRotX = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
            this.initRotY = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
            this.initRotZ = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
        }

        PixelGrabber grabber;
        if (this.getParameter("RotCtrlIcon") != null) {
            // The format is file name, x, y. The image loads relative to the code base and
            // grabPixels waits for it, so width and height are the real icon size. If the wait is
            // interrupted they stay 0 and the hit area shrinks to the single point (x, y).
            tokenizer = new StringTokenizer(this.getParameter("RotCtrlIcon"), " \t\n\r\f(),");
            this.rotateIcon = this.getImage(this.getCodeBase(), tokenizer.nextToken());
            this.rotateIconX = Integer.parseInt(tokenizer.nextToken());
            this.rotateIconY = Integer.parseInt(tokenizer.nextToken());
            grabber = new PixelGrabber(this.rotateIcon, 0, 0, -1, -1, true);

            try {
                grabber.grabPixels();
                this.rotateIconWidth = grabber.getWidth();
                this.rotateIconHeight = grabber.getHeight();
            } catch (InterruptedException ignored) {
            }
        } else {
            this.rotateIcon = null;
        }

        // Same format as RotCtrlIcon.
        if (this.getParameter("ZomCtrlIcon") != null) {
            tokenizer = new StringTokenizer(this.getParameter("ZomCtrlIcon"), " \t\n\r\f(),");
            this.zoomIcon = this.getImage(this.getCodeBase(), tokenizer.nextToken());
            this.zoomIconX = Integer.parseInt(tokenizer.nextToken());
            this.zoomIconY = Integer.parseInt(tokenizer.nextToken());
            grabber = new PixelGrabber(this.zoomIcon, 0, 0, -1, -1, true);

            try {
                grabber.grabPixels();
                this.zoomIconWidth = grabber.getWidth();
                this.zoomIconHeight = grabber.getHeight();
            } catch (InterruptedException ignored) {
            }
        } else {
            this.zoomIcon = null;
        }

        if (this.getParameter("PanCtrlIcon") != null) {
            tokenizer = new StringTokenizer(this.getParameter("PanCtrlIcon"), " \t\n\r\f(),");
            this.panIcon = this.getImage(this.getCodeBase(), tokenizer.nextToken());
            this.panIconX = Integer.parseInt(tokenizer.nextToken());
            this.panIconY = Integer.parseInt(tokenizer.nextToken());
            grabber = new PixelGrabber(this.panIcon, 0, 0, -1, -1, true);

            try {
                grabber.grabPixels();
                this.panIconWidth = grabber.getWidth();
                this.panIconHeight = grabber.getHeight();
            } catch (InterruptedException ignored) {
            }
        } else {
            this.panIcon = null;
        }

        if (this.getParameter("RstCtrlIcon") != null) {
            tokenizer = new StringTokenizer(this.getParameter("RstCtrlIcon"), " \t\n\r\f(),");
            this.resetIcon = this.getImage(this.getCodeBase(), tokenizer.nextToken());
            this.resetIconX = Integer.parseInt(tokenizer.nextToken());
            this.resetIconY = Integer.parseInt(tokenizer.nextToken());
            grabber = new PixelGrabber(this.resetIcon, 0, 0, -1, -1, true);

            try {
                grabber.grabPixels();
                this.resetIconWidth = grabber.getWidth();
                this.resetIconHeight = grabber.getHeight();
            } catch (InterruptedException ignored) {
            }
        } else {
            this.resetIcon = null;
        }

        if (this.getParameter("EdgePower") != null) {
            this.edgePower = Float.parseFloat(this.getParameter("EdgePower"));
        }

        // The presence of this parameter alone enables the overlay; its value is parsed as the hex
        // text colour.
        if (this.getParameter("DisplayDebugInfo") != null) {
            this.debugInfo = true;
            this.debugColor = Integer.parseInt(this.getParameter("DisplayDebugInfo"), 16);
        } else {
            this.debugInfo = false;
        }

    }

    /**
     * Sets up listeners, parameters, buffers, viewports, light, renderer settings and matrices.
     * The thread that start creates then loads the model in run, which relies on everything built
     * here.
     */
    public void init() {
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        this.addKeyListener(this);
        this.keyDown = new boolean[256];
        // Must come before buffer setup, which depends on antiAliasQuality and backColor.
        this.readParameters();
        this.renderer = new SoftwareRenderer();
        // Buffers are one pixel larger than the applet in each direction. Example: a 400x300
        // applet gives a 401x301 frame buffer. At quality 0 the supersample buffer is 501x376
        // after truncation; at quality 2 it is 802x602.
        int width = this.getSize().width + 1;
        int height = this.getSize().height + 1;
        this.frameBuffer = new FrameBuffer(width, height, 3);
        // There is no default case because readParameters only ever stores 0, 1 or 2.
        switch (this.antiAliasQuality) {
            case 0:
                this.supersampleBuffer = new FrameBuffer((int) (width * 1.25F), (int) (height * 1.25F), 3);
                break;
            case 1:
                this.supersampleBuffer = new FrameBuffer((int) (width * 1.5F), (int) (height * 1.5F), 3);
                break;
            case 2:
                this.supersampleBuffer = new FrameBuffer(width << 1, height << 1, 3);
        }

        // Both buffers clear to backColor with the alpha byte set.
        this.frameBuffer.setClearColor(0xff000000 | this.backColor);
        this.supersampleBuffer.setClearColor(0xff000000 | this.backColor);
        // Renders into frameBuffer until an anti-aliased frame switches the target.
        this.renderer.setTarget(this.frameBuffer);
        this.viewport = new Viewport(0, 0, width, height, 0.1F, 100000.0F);
        switch (this.antiAliasQuality) {
            case 0:
                this.supersampleViewport = new Viewport(0, 0, (int) (width * 1.25F), (int) (height * 1.25F), 0.1F, 100000.0F);
                break;
            case 1:
                this.supersampleViewport = new Viewport(0, 0, (int) (width * 1.5F), (int) (height * 1.5F), 0.1F, 100000.0F);
                break;
            case 2:
                this.supersampleViewport = new Viewport(0, 0, width << 1, height << 1, 0.1F, 100000.0F);
        }

        this.renderer.setViewport(this.viewport);
        this.light = new Light();
        this.light.flags = 3;
        this.light.ambient.setRgb(this.ambientR, this.ambientG, this.ambientB);
        this.light.diffuse.setRgb(this.diffuseR, this.diffuseG, this.diffuseB);
        this.light.specular.setRgb(this.specularR, this.specularG, this.specularB);
        this.light.direction.set(this.litDirX, this.litDirY, this.litDirZ);
        this.renderer.setLight(0, this.light);
        this.renderer.setLightEnabled(0, true);
        // Baseline settings. The updates to 16 and 12 below depend on the lighting and shading
        // parameters.
        this.renderer.setSetting(14, 1);
        this.renderer.setSetting(16, 0);
        this.renderer.setSetting(13, 0);
        this.renderer.setSetting(3, 1);
        this.renderer.setSetting(6, 1);
        this.renderer.setSetting(5, 1);
        this.renderer.setSetting(9, 1);
        this.renderer.setSetting(25, 1);
        // Setting 12 gets shadingMode only when it is not cartoon. The else branch below then
        // forces 12 to 1 whenever lighting is off or the mode is cartoon, so 12 keeps shadingMode
        // only with lighting on and a non-cartoon mode.
        if (this.shadingMode != 4) {
            this.renderer.setSetting(12, this.shadingMode);
        }

        if (this.lightingEnabled && this.shadingMode != 4) {
            this.renderer.setSetting(16, 1);
        } else {
            this.renderer.setSetting(16, 0);
            this.renderer.setSetting(12, 1);
        }

        // Setting 17 follows SpecularEnable.
        if (this.specularEnabled) {
            this.renderer.setSetting(17, 1);
        } else {
            this.renderer.setSetting(17, 0);
        }

        this.modelRotation = new Matrix4();
        this.modelRotation.setEulerAngles(this.initRotX, this.initRotY, this.initRotZ);
        this.modelTranslation = new Matrix4();
        // Z is negated because the view built in run looks from the origin toward -Z, so a
        // positive modelZ puts the model in front of the camera.
        this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
        this.viewTransform = new Matrix4();
        this.projectionTransform = new Matrix4();
        // Same size as frameBuffer, matching renderedImage.
        this.offscreenImage = this.createImage(this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
    }

    public void keyPressed(KeyEvent event) {
        // Codes of 256 and above are ignored so the index stays inside keyDown.
        if (event.getKeyCode() < 256) {
            this.keyDown[event.getKeyCode()] = true;
        }

    }

    public void keyReleased(KeyEvent event) {
        // Same bound as keyPressed.
        if (event.getKeyCode() < 256) {
            this.keyDown[event.getKeyCode()] = false;
        }

    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Loads an image through the applet and wraps it as level 0 of a sampler with filter mode 2,
     * regardless of texFilter. run uses it for the cartoon lookup image.
     */
    private MipmapSampler loadTexture(String fileName) {
        TextureImage image = new TextureImage();
        image.loadFromApplet(fileName, this);
        MipmapSampler sampler = new MipmapSampler();
        sampler.putLevel(0, image);
        sampler.setFilterMode(2);
        return sampler;
    }

    public void mouseClicked(MouseEvent event) {
    }

    /**
     * Any drag halts auto-rotation and anti-aliasing and keeps the loop rendering at each step;
     * mouseReleased later arranges one anti-aliased frame. Movement is measured from lastMouseX/Y,
     * which every branch updates afterwards, so successive events add up.
     */
    public void mouseDragged(MouseEvent event) {
        this.needsRender = true;
        this.autoRotate = false;
        this.useAntiAlias = false;
        int modifiers = event.getModifiers();
        // A drag event without movement leaves dragged unset.
        if (this.lastMouseX != event.getX() || this.lastMouseY != event.getY()) {
            this.dragged = true;
        }

        // Icon drags take priority over the button and key rules.
        if (!this.draggingRotateIcon && !this.draggingZoomIcon && !this.draggingPanIcon) {
            // Shift or both buttons pans, Ctrl or the right button zooms, otherwise rotate
            if (!this.keyDown[KeyEvent.VK_SHIFT] && ((modifiers & InputEvent.BUTTON1_MASK) == 0 || (modifiers & InputEvent.BUTTON3_MASK) == 0)) {
                // Rotates unless Control is held or only the right button is down.
                if (!this.keyDown[KeyEvent.VK_CONTROL] && ((modifiers & InputEvent.BUTTON1_MASK) != 0 || (modifiers & InputEvent.BUTTON3_MASK) == 0)) {
                    float speed = 3.0F;
                    // Angles are in radians, 3 per full applet width or height. Example: 100
                    // pixels to the right on a 400-pixel-wide applet rotates 0.75 about Y.
                    float angleY = (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width * speed;
                    float angleX = (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height * speed;
                    Matrix4 rotationY = new Matrix4();
                    rotationY.setRotationY(angleY);
                    Matrix4 rotationX = new Matrix4();
                    rotationX.setRotationX(angleX);
                    // The Y rotation and then the X rotation are post-multiplied onto the
                    // accumulated rotation.
                    this.modelRotation = this.modelRotation.multiply(rotationY);
                    this.modelRotation = this.modelRotation.multiply(rotationX);
                    this.lastMouseX = event.getX();
                    this.lastMouseY = event.getY();
                } else {
                    float speed = 0.35F;
                    float deltaX = (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width;
                    float deltaY = (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height;
                    float previousZ = this.modelZ;
                    // Movement to the right or upward increases modelZ, moving the model away.
                    // Example: moveScale 500 and 40 pixels right on a 400-wide applet add 0.1 *
                    // 0.35 * 500 = 17.5.
                    this.modelZ += (deltaX - deltaY) * speed * this.moveScale;
                    // Clamps to centerZ + 1.1 * modelRadius only when this step crosses that limit
                    // from above; a modelZ already below it is left alone.
                    float nearestZ = this.centerZ + this.modelRadius * 1.1F;
                    if (previousZ >= nearestZ && this.modelZ <= nearestZ) {
                        this.modelZ = nearestZ;
                    }

                    this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
                    this.lastMouseX = event.getX();
                    this.lastMouseY = event.getY();
                }
            } else {
                float speed = 0.35F;
                // modelY is decreased because screen Y grows downward, so dragging up raises the
                // model.
                this.modelX += (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width * speed * this.moveScale;
                this.modelY -= (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height * speed * this.moveScale;
                this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
                this.lastMouseX = event.getX();
                this.lastMouseY = event.getY();
            }
        } else {
            // The icon branches repeat the rotate, zoom and pan code. With overlapping icons,
            // rotate wins over zoom and zoom over pan.
            if (this.draggingRotateIcon) {
                float speed = 3.0F;
                float angleY = (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width * speed;
                float angleX = (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height * speed;
                Matrix4 rotationY = new Matrix4();
                rotationY.setRotationY(angleY);
                Matrix4 rotationX = new Matrix4();
                rotationX.setRotationX(angleX);
                this.modelRotation = this.modelRotation.multiply(rotationY);
                this.modelRotation = this.modelRotation.multiply(rotationX);
                this.lastMouseX = event.getX();
                this.lastMouseY = event.getY();
                return;
            }

            if (this.draggingZoomIcon) {
                float speed = 0.35F;
                float deltaX = (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width;
                float deltaY = (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height;
                float previousZ = this.modelZ;
                this.modelZ += (deltaX - deltaY) * speed * this.moveScale;
                float nearestZ = this.centerZ + this.modelRadius * 1.1F;
                if (previousZ >= nearestZ && this.modelZ <= nearestZ) {
                    this.modelZ = nearestZ;
                }

                this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
                this.lastMouseX = event.getX();
                this.lastMouseY = event.getY();
                return;
            }

            // Reached only with draggingPanIcon set.
            float speed = 0.35F;
            this.modelX += (float) (event.getX() - this.lastMouseX) / (float) this.getSize().width * speed * this.moveScale;
            this.modelY -= (float) (event.getY() - this.lastMouseY) / (float) this.getSize().height * speed * this.moveScale;
            this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
            this.lastMouseX = event.getX();
            this.lastMouseY = event.getY();
            return;
        }

    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    /**
     * Records the drag start and tests the press against each icon's rectangle, edges included.
     * Several flags can be set when icons overlap.
     */
    public void mousePressed(MouseEvent event) {
        this.lastMouseX = event.getX();
        this.lastMouseY = event.getY();
        if (this.lastMouseX >= this.rotateIconX && this.lastMouseX <= this.rotateIconX + this.rotateIconWidth && this.lastMouseY >= this.rotateIconY && this.lastMouseY <= this.rotateIconY + this.rotateIconHeight) {
            this.draggingRotateIcon = true;
        } else {
            this.draggingRotateIcon = false;
        }

        if (this.lastMouseX >= this.zoomIconX && this.lastMouseX <= this.zoomIconX + this.zoomIconWidth && this.lastMouseY >= this.zoomIconY && this.lastMouseY <= this.zoomIconY + this.zoomIconHeight) {
            this.draggingZoomIcon = true;
        } else {
            this.draggingZoomIcon = false;
        }

        if (this.lastMouseX >= this.panIconX && this.lastMouseX <= this.panIconX + this.panIconWidth && this.lastMouseY >= this.panIconY && this.lastMouseY <= this.panIconY + this.panIconHeight) {
            this.draggingPanIcon = true;
        } else {
            this.draggingPanIcon = false;
        }

        // The reset icon restores position and rotation from the same parameters readParameters
        // used, falling back to (0, 0, 500) and zero angles, and requests one frame. moveScale is
        // left unchanged.
        if (this.lastMouseX >= this.resetIconX && this.lastMouseX <= this.resetIconX + this.resetIconWidth && this.lastMouseY >= this.resetIconY && this.lastMouseY <= this.resetIconY + this.resetIconHeight) {
            StringTokenizer tokenizer;
            if (this.getParameter("ModelPosition") != null) {
                tokenizer = new StringTokenizer(this.getParameter("ModelPosition"), " \t\n\r\f(),");
                this.modelX = Float.parseFloat(tokenizer.nextToken());
                this.modelY = Float.parseFloat(tokenizer.nextToken());
                this.modelZ = Float.parseFloat(tokenizer.nextToken());
            } else {
                this.modelX = 0.0F;
                this.modelY = 0.0F;
                this.modelZ = 500.0F;
            }

            this.modelTranslation.setTranslation(this.modelX, this.modelY, -this.modelZ);
            if (this.getParameter("InitRotAngle") != null) {
                tokenizer = new StringTokenizer(this.getParameter("InitRotAngle"), " \t\n\r\f(),");
                this.initRotX = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
                this.initRotY = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
                this.initRotZ = this.toRadians(Float.parseFloat(tokenizer.nextToken()));
            } else {
                this.initRotX = 0.0F;
                this.initRotY = 0.0F;
                this.initRotZ = 0.0F;
            }

            this.modelRotation.setEulerAngles(this.initRotX, this.initRotY, this.initRotZ);
            this.dirty = true;
        }

    }

    public void mouseReleased(MouseEvent event) {
        // Acts only after a moving drag on a model without key frames. It switches back to
        // anti-aliasing, marks the next frame as the last before idling, and records the time for
        // the two-second auto-rotation restart.
        if (this.dragged && this.model != null && !this.model.hasKeyFrames) {
            this.dragged = false;
            this.useAntiAlias = true;
            this.releasePending = true;
            this.lastReleaseTime = System.currentTimeMillis();
        }

    }

    public void paint(Graphics graphics) {
        // Draws nothing until run has built renderedImage.
        if (this.renderedImage != null) {
            Graphics offscreen = this.offscreenImage.getGraphics();
            offscreen.drawImage(this.renderedImage, 0, 0, this);
            if (this.rotateIcon != null) {
                offscreen.drawImage(this.rotateIcon, this.rotateIconX, this.rotateIconY, this);
            }

            if (this.zoomIcon != null) {
                offscreen.drawImage(this.zoomIcon, this.zoomIconX, this.zoomIconY, this);
            }

            if (this.panIcon != null) {
                offscreen.drawImage(this.panIcon, this.panIconX, this.panIconY, this);
            }

            if (this.resetIcon != null) {
                offscreen.drawImage(this.resetIcon, this.resetIconX, this.resetIconY, this);
            }

            if (this.debugInfo) {
                offscreen.setFont(new Font("Arial", Font.PLAIN, 11));
                int red = (this.debugColor & 0xff0000) >> 16;
                int green = (this.debugColor & 0xff00) >> 8;
                int blue = this.debugColor & 255;
                offscreen.setColor(new Color(red, green, blue));
                offscreen.drawString("3D HORIZON ver1.0", 3, 13);
                offscreen.drawString("powered by VeldaVel SE", 23, 26);
                offscreen.drawString("Copyright(C) 2004 Example Graphics Inc.", 3, 39);
                offscreen.drawString("### DEBUG INFOMATION ###", 3, 65);
                offscreen.drawString("Model File = " + this.getParameter("Model"), 3, 78);
                // model is non-null here because renderedImage is created only after loading
                // succeeded.
                offscreen.drawString("Vertices = " + this.model.vertexCount, 3, 91);
                offscreen.drawString("Faces = " + this.model.faceCount, 3, 104);
                // Recomputes fps every 30 frames as frames per elapsed second. Example: 30 frames
                // over 1500 ms give 30 / 1.5 = 20.0.
                if (this.frameCount >= 30) {
                    this.fpsNow = System.currentTimeMillis();
                    this.fps = this.frameCount / ((this.fpsNow - this.fpsStartTime) * 0.001F);
                    this.frameCount = 0;
                    this.fpsStartTime = this.fpsNow;
                }

                NumberFormat format = new DecimalFormat("#0.0");
                // While idle the loop renders nothing, so no rate is shown.
                if (this.needsRender) {
                    offscreen.drawString("FPS = " + format.format(this.fps), 3, 117);
                } else {
                    offscreen.drawString("FPS = ???", 3, 117);
                }

                offscreen.drawString("DrawedFaces = " + this.drawnFaces, 3, 130);
                offscreen.drawString("Model Position", 3, 143);
                offscreen.drawString("x = " + format.format(this.modelX), 10, 156);
                offscreen.drawString("y = " + format.format(this.modelY), 10, 169);
                offscreen.drawString("z = " + format.format(this.modelZ), 10, 182);
            }

            offscreen.dispose();
            // One copy to the screen per paint.
            graphics.drawImage(this.offscreenImage, 0, 0, this);
        }

    }

    /**
     * Example: 45 gives about 0.785.
     */
    private float toRadians(float degrees) {
        return degrees / 180.0F * (float) Math.PI;
    }

    /**
     * Loads the model; prepares the background, cartoon texturing, bump maps and shadow; then
     * loops every 35 ms, rendering a frame whenever needsRender or dirty is set. If loading
     * returns null, the method ends and the applet keeps drawing nothing. A start after a stop
     * reloads the model, because the new thread runs this method from the top.
     */
    public void run() {
        LoadingScreen loader = new LoadingScreen(this, this.renderer, this.shadingMode);
        this.model = loader.loadModel(this.getParameter("Model"), this.texFilter);
        this.materials = loader.getMaterials();
        if (this.model != null) {
            TextureImage backImage = null;
            TextureImage scaledBackImage = null;
            boolean hasBackImage = false;
            if (this.backImageName != null) {
                backImage = new TextureImage();
                // If the load fails, hasBackImage stays false and frames clear to backColor.
                if (backImage.loadFromApplet(this.backImageName, this)) {
                    hasBackImage = true;
                    // At quality 0 or 1, the image is enlarged once here by the supersample factor
                    // for scaleTexture. Quality 2 uses the original image, which scaleTexture
                    // doubles itself.
                    if (this.antiAliasQuality != 2) {
                        if (this.antiAliasQuality == 0) {
                            scaledBackImage = new TextureImage((int) (backImage.getWidth() * 1.25F), (int) (backImage.getHeight() * 1.25F));
                        } else {
                            scaledBackImage = new TextureImage((int) (backImage.getWidth() * 1.5F), (int) (backImage.getHeight() * 1.5F));
                        }

                        int[] srcPixels = backImage.getPixels();
                        int srcWidth = backImage.getWidth();
                        int srcHeight = backImage.getHeight();
                        // Channels are split into separate arrays before sampling.
                        int[] srcReds = new int[srcWidth * srcHeight];
                        int[] srcGreens = new int[srcWidth * srcHeight];
                        int[] srcBlues = new int[srcWidth * srcHeight];

                        for (int y = 0; y < srcHeight; ++y) {
                            int rowStart = srcWidth * y;

                            for (int x = 0; x < srcWidth; ++x) {
                                int index = rowStart + x;
                                int color = srcPixels[index];
                                srcReds[index] = (color & 0xff0000) >> 16;
                                srcGreens[index] = (color & 0xff00) >> 8;
                                srcBlues[index] = color & 255;
                            }
                        }

                        // bilinear upscale in 8.8 fixed point, wrapping at the image edges
                        int[] dstPixels = scaledBackImage.getPixels();
                        int dstWidth = scaledBackImage.getWidth();
                        int dstHeight = scaledBackImage.getHeight();
                        int srcX = 0;
                        int srcY = 0;
                        // Source step per destination pixel in 8.8 fixed point. Example: 200
                        // source columns into 250 destination columns give (200 << 8) / 250 = 204,
                        // about 0.8 source pixels per step.
                        int stepX = (srcWidth << 8) / dstWidth;
                        int stepY = (srcHeight << 8) / dstHeight;

                        for (int y = 0; y < dstHeight; ++y) {
                            int row = srcY >> 8;
                            int fracY = srcY & 255;
                            int row0 = row;
                            int row1 = row + 1;
                            // Rows and columns past the last wrap to the first, so the neighbour
                            // of the final row is row 0.
                            if (row0 >= srcHeight) {
                                row0 -= srcHeight;
                            }

                            if (row1 >= srcHeight) {
                                row1 -= srcHeight;
                            }

                            int dstRow = dstWidth * y;
                            int srcRow0 = srcWidth * row0;
                            int srcRow1 = srcWidth * row1;

                            for (int x = 0; x < dstWidth; ++x) {
                                int col = srcX >> 8;
                                int fracX = srcX & 255;
                                int col0 = col;
                                int col1 = col + 1;
                                if (col0 >= srcWidth) {
                                    col0 -= srcWidth;
                                }

                                if (col1 >= srcWidth) {
                                    col1 -= srcWidth;
                                }

                                int red00 = srcReds[srcRow0 + col0];
                                int green00 = srcGreens[srcRow0 + col0];
                                int blue00 = srcBlues[srcRow0 + col0];
                                int red01 = srcReds[srcRow0 + col1];
                                int green01 = srcGreens[srcRow0 + col1];
                                int blue01 = srcBlues[srcRow0 + col1];
                                int red10 = srcReds[srcRow1 + col0];
                                int green10 = srcGreens[srcRow1 + col0];
                                int blue10 = srcBlues[srcRow1 + col0];
                                int red11 = srcReds[srcRow1 + col1];
                                int green11 = srcGreens[srcRow1 + col1];
                                int blue11 = srcBlues[srcRow1 + col1];
                                // Interpolates across X on the top and bottom rows with 8
                                // fractional bits, then across Y, and shifts the 16 fractional
                                // bits away. Example: c00 = 0, c01 = 255, fracX = 128 give top =
                                // 32640; with equal rows the result is 32640 * 256 >> 16 = 127.
                                int topRed = (red00 << 8) + (red01 - red00) * fracX;
                                int topGreen = (green00 << 8) + (green01 - green00) * fracX;
                                int topBlue = (blue00 << 8) + (blue01 - blue00) * fracX;
                                dstPixels[dstRow + x] = 0xff000000
                                        | (topRed << 8) + ((red10 << 8) + (red11 - red10) * fracX - topRed) * fracY >> 16 << 16
                                        | (topGreen << 8) + ((green10 << 8) + (green11 - green10) * fracX - topGreen) * fracY >> 16 << 8
                                        | (topBlue << 8) + ((blue10 << 8) + (blue11 - blue10) * fracX - topBlue) * fracY >> 16;
                                srcX += stepX;
                            }

                            srcX = 0;
                            srcY += stepY;
                        }
                    } else {
                        // At quality 2 the unscaled image is used directly.
                        scaledBackImage = backImage;
                    }
                }
            }

            SceneNode root = this.model.getRoot();
            TriangleMesh[] meshes = root.getAllObjects();
            // In cartoon mode, each mesh gets the LitColor.jpg lookup texture and a vertex colour
            // of 40% of its material colour. Textured meshes keep their map on channel 0 and get
            // the lookup on channel 1, with two-entry UV arrays that preserve the channel 0
            // coordinates. Untextured meshes get the lookup on channel 0 with fresh one-entry
            // arrays.
            if (this.shadingMode == 4) {
                MipmapSampler litColor = this.loadTexture("LitColor.jpg");

                for (int i = 0; i < meshes.length; ++i) {
                    Material mesh = (Material) meshes[i];
                    // Example: colorGreen 0.5 gives (int) 51.0 = 51 in the green byte.
                    int color = 0xff000000 | (int) (mesh.colorRed * 255.0F * 0.4F) << 16 | (int) (mesh.colorGreen * 255.0F * 0.4F) << 8 | (int) (mesh.colorBlue * 255.0F * 0.4F);
                    if (mesh.getSampler(0) != null) {
                        mesh.setChannelParam(0, 1, 2);
                        mesh.setChannelParam(0, 2, 2);
                        mesh.setChannelParam(0, 3, 3);
                        mesh.setSampler(1, litColor);
                        mesh.setChannelParam(1, 1, 2);
                        mesh.setChannelParam(1, 2, 1);
                        mesh.setChannelParam(1, 3, 3);
                        Vertex[] vertices = mesh.getVertices();

                        for (int j = 0; j < vertices.length; ++j) {
                            float texU = vertices[j].uCoords[0];
                            float texV = vertices[j].vCoords[0];
                            vertices[j].uCoords = new float[2];
                            vertices[j].vCoords = new float[2];
                            vertices[j].uCoords[0] = texU;
                            vertices[j].vCoords[0] = texV;
                            vertices[j].color = color;
                        }
                    } else {
                        mesh.setSampler(0, litColor);
                        mesh.setChannelParam(0, 1, 2);
                        mesh.setChannelParam(0, 2, 2);
                        mesh.setChannelParam(0, 3, 3);
                        Vertex[] vertices = mesh.getVertices();

                        for (int j = 0; j < vertices.length; ++j) {
                            vertices[j].uCoords = new float[1];
                            vertices[j].vCoords = new float[1];
                            vertices[j].color = color;
                        }
                    }
                }
            }

            // One mapper, reconfigured for each mesh on every frame.
            UvMapper uvMapper = new UvMapper();
            SceneNode[] children = root.getChildren();

            // Fill mode goes only to the root's direct children.
            for (int i = 0; i < children.length; ++i) {
                children[i].setFillMode(this.fillMode);
            }

            // Bump normals are perturbed once here with bumpIntensity, not on every frame.
            for (int i = 0; i < meshes.length; ++i) {
                HeightMap bumpMap = ((Material) meshes[i]).getBumpMap();
                if (bumpMap != null) {
                    bumpMap.bumpNormals(this.bumpIntensity);
                }
            }

            // Without rotation speeds the viewer starts anti-aliased; with them it spins at base
            // resolution.
            if (this.rotSpeedX == 0.0F && this.rotSpeedY == 0.0F && this.rotSpeedZ == 0.0F) {
                this.autoRotate = false;
                this.useAntiAlias = true;
            } else {
                this.autoRotate = true;
                this.useAntiAlias = false;
            }

            // Animated models start without anti-aliasing, and mouseReleased never turns it on for
            // them.
            if (this.model.hasKeyFrames) {
                this.useAntiAlias = false;
            }

            // Channel arrays sized for the supersample buffer and reused by every anti-aliased
            // frame.
            int[] reds = new int[this.supersampleBuffer.getWidth() * this.supersampleBuffer.getHeight()];
            int[] greens = new int[this.supersampleBuffer.getWidth() * this.supersampleBuffer.getHeight()];
            int[] blues = new int[this.supersampleBuffer.getWidth() * this.supersampleBuffer.getHeight()];
            // Built over the array that frameBuffer.getPixels() returns. setAnimated and
            // setFullBufferUpdates let newPixels() push the whole buffer into renderedImage after
            // each frame.
            MemoryImageSource source = new MemoryImageSource(this.frameBuffer.getWidth(), this.frameBuffer.getHeight(), this.frameBuffer.getPixels(), 0, this.frameBuffer.getWidth());
            source.setAnimated(true);
            source.setFullBufferUpdates(true);
            this.renderedImage = this.createImage(source);
            BoundingBox bounds = this.model.getBounds();
            // Box centre and half-diagonal. Example: bounds from -10 to 10 on every axis give a
            // radius of sqrt(300), about 17.3.
            this.centerX = (bounds.min.x + bounds.max.x) * 0.5F;
            this.centerY = (bounds.min.y + bounds.max.y) * 0.5F;
            this.centerZ = (bounds.min.z + bounds.max.z) * 0.5F;
            float extentX = bounds.max.x - this.centerX;
            float extentY = bounds.max.y - this.centerY;
            float extentZ = bounds.max.z - this.centerZ;
            this.modelRadius = (float) Math.sqrt(extentX * extentX + extentY * extentY + extentZ * extentZ);
            this.lastTime = System.currentTimeMillis();
            this.fpsStartTime = this.lastTime;
            // Updated once so the model is posed before the first shadow build.
            KeyFrameAnimation animation = new KeyFrameAnimation(this.model);
            animation.update();
            // The shadow is built once here; afterwards only shadowDirty or key frames rebuild it.
            if (this.softShadowEnabled && this.shadowObject == null) {
                this.buildShadowModel();
            }

            // Set only after all setup, so setters called earlier do nothing.
            this.initialized = true;

            // The loop ends when stop clears animationThread or start has replaced it.
            while (this.animationThread == Thread.currentThread()) {
                // dirty is cleared before drawing, so a setter call during this frame requests
                // another one.
                if (this.needsRender || this.dirty) {
                    this.dirty = false;
                    if (this.shadowDirty) {
                        this.shadowDirty = false;
                        this.buildShadowModel();
                    }

                    boolean antiAlias;
                    if (this.fullTimeAntiAlias) {
                        antiAlias = true;
                    } else {
                        antiAlias = this.useAntiAlias;
                    }

                    if (antiAlias) {
                        // Target and viewport change together, and only when switching, because
                        // both must match the projection built below.
                        if (this.supersampleBuffer != this.renderer.getTarget()) {
                            this.renderer.setTarget(this.supersampleBuffer);
                            this.renderer.setViewport(this.supersampleViewport);
                        }
                    } else if (this.frameBuffer != this.renderer.getTarget()) {
                        this.renderer.setTarget(this.frameBuffer);
                        this.renderer.setViewport(this.viewport);
                    }

                    // Rotates by speed times the seconds since the last rotated frame. Example: 30
                    // degrees per second (0.524 rad) over 0.05 s turns 0.026 rad about that axis.
                    if (this.autoRotate) {
                        this.currentTime = System.currentTimeMillis();
                        float elapsed = (this.currentTime - this.lastTime) * 0.001F;
                        this.lastTime = this.currentTime;
                        Matrix4 step = new Matrix4();
                        step.setEulerAngles(this.rotSpeedX * elapsed, this.rotSpeedY * elapsed, this.rotSpeedZ * elapsed);
                        this.modelRotation = this.modelRotation.multiply(step);
                    }

                    boolean lastFrame = false;
                    if (this.releasePending) {
                        lastFrame = true;
                        this.releasePending = false;
                    }

                    // The rotation is copied before it is combined with the translation, and the
                    // position is read once for setOffset below.
                    Matrix4 rotation = new Matrix4();
                    rotation.set(this.modelRotation);
                    Matrix4 modelView = rotation.multiply(this.modelTranslation);
                    float posX = this.modelX;
                    float posY = this.modelY;
                    float posZ = this.modelZ;
                    this.renderer.setMatrix(1, modelView, 0);
                    // Camera at the origin looking toward -Z, rebuilt identically on each frame.
                    this.viewTransform.setLookAt(new Vector3(0.0F, 0.0F, 0.0F), new Vector3(0.0F, 0.0F, -1.0F), 0.0F);
                    this.renderer.setMatrix(2, this.viewTransform, 0);
                    // The projection uses the viewport of the buffer actually rendered into.
                    if (antiAlias) {
                        this.projectionTransform.setPerspective(this.fieldOfView, this.supersampleViewport);
                    } else {
                        this.projectionTransform.setPerspective(this.fieldOfView, this.viewport);
                    }

                    this.renderer.setMatrix(3, this.projectionTransform, 0);

                    // Channels with param 1 = 3, the value applyMaterial gives environment maps,
                    // get their UVs regenerated each frame from the current view in mode 4. The
                    // exception is channels with 5 in param 3, which applyMaterial sets when a
                    // bump map is present.
                    for (int i = 0; i < meshes.length; ++i) {
                        Material mesh = (Material) meshes[i];
                        uvMapper.configure(modelView.multiply(this.viewTransform), null, null, null, 0.0F, 0.0F, 0.0F, 0.0F);

                        for (int channel = 0; channel < 2; ++channel) {
                            if (mesh.getChannelParam(channel, 1) == 3 && mesh.getChannelParam(channel, 3) != 5) {
                                uvMapper.mapUv(4, mesh.getVertices(), channel);
                            }
                        }
                    }

                    // With a background image, the tiled or scaled image is written into the
                    // target before clearing with mask 2. Without one, mask 3 clears to backColor.
                    if (antiAlias) {
                        if (hasBackImage) {
                            this.scaleTexture(scaledBackImage);
                            this.supersampleBuffer.clearBuffers(2);
                        } else {
                            this.supersampleBuffer.clearBuffers(3);
                        }
                    } else if (hasBackImage) {
                        this.tileTexture(backImage);
                        this.frameBuffer.clearBuffers(2);
                    } else {
                        this.frameBuffer.clearBuffers(3);
                    }

                    this.renderer.beginFrame();
                    // Animation advances inside the frame, and meshes is re-read so the loops
                    // below use the current array. An animated model rebuilds its shadow on every
                    // frame.
                    animation.update();
                    meshes = this.model.getRoot().getAllObjects();
                    if (this.model.hasKeyFrames) {
                        this.buildShadowModel();
                    }

                    // The shadow quad is drawn before the model with setting 16 off and setting 12
                    // at 1; both are then restored.
                    if (this.softShadowEnabled) {
                        int savedLighting = this.renderer.getSetting(16);
                        int savedShading = this.renderer.getSetting(12);
                        this.renderer.setSetting(16, 0);
                        this.renderer.setSetting(12, 1);
                        this.shadowObject.render(this.renderer);
                        this.renderer.setSetting(16, savedLighting);
                        this.renderer.setSetting(12, savedShading);
                    }

                    // Both must be set again on every frame because buildShadowModel overwrites
                    // them.
                    this.model.setTransform(rotation);
                    this.model.setOffset(posX, posY, -posZ);
                    if (this.shadingMode == 4) {
                        // cartoon shading: the light intensity becomes a lookup coordinate into LitColor.jpg
                        Vector3 lightDir = new Vector3(this.litDirX, this.litDirY, this.litDirZ);
                        lightDir.normalize();

                        for (int i = 0; i < meshes.length; ++i) {
                            Vertex[] vertices = meshes[i].getVertices();

                            for (int j = 0; j < vertices.length; ++j) {
                                // Intensity is the dot product of the vertex normal, transformed
                                // by modelView, with the normalized light direction, clamped at 0.
                                // It becomes the U coordinate of the lookup channel, with V fixed
                                // at 0. Example: a normal equal to the normalized light direction
                                // gives 1.0.
                                float intensity = new Vector3(vertices[j].normX, vertices[j].normY, vertices[j].normZ).transform(modelView).dot(lightDir);
                                if (intensity < 0.0F) {
                                    intensity = 0.0F;
                                }

                                if (((Material) meshes[i]).getSampler(1) != null) {
                                    vertices[j].uCoords[1] = intensity;
                                    vertices[j].vCoords[1] = 0.0F;
                                } else {
                                    vertices[j].uCoords[0] = intensity;
                                    vertices[j].vCoords[0] = 0.0F;
                                }
                            }
                        }

                        this.renderer.setSetting(3, 1);
                        // drawnFaces counts the first pass only.
                        this.drawnFaces = this.model.draw(this.renderer);
                        // Example: edgePower 0.5, modelZ 500 and modelRadius 50 push each vertex 5
                        // units along its normal.
                        float edgeOffset = this.edgePower * (this.modelZ / this.modelRadius);

                        // outline pass: push the vertices out along their normals and draw again with other settings
                        for (int i = 0; i < meshes.length; ++i) {
                            ((Material) meshes[i]).setChannelParam(0, 1, 1);
                            // Channel 0 param 1 is 1 for the outline draw and is set back to 2
                            // afterwards for every mesh, the value the cartoon setup gave all of
                            // them.
                            Vertex[] vertices = meshes[i].getVertices();

                            for (int j = 0; j < vertices.length; ++j) {
                                vertices[j].posX += vertices[j].normX * edgeOffset;
                                vertices[j].posY += vertices[j].normY * edgeOffset;
                                vertices[j].posZ += vertices[j].normZ * edgeOffset;
                            }
                        }

                        // The outline draw uses setting 9 at 0 and setting 3 at 2; both return to
                        // 1 afterwards.
                        this.renderer.setSetting(9, 0);
                        this.renderer.setSetting(3, 2);
                        this.model.draw(this.renderer);
                        this.renderer.setSetting(9, 1);

                        for (int i = 0; i < meshes.length; ++i) {
                            ((Material) meshes[i]).setChannelParam(0, 1, 2);
                            Vertex[] vertices = meshes[i].getVertices();

                            for (int j = 0; j < vertices.length; ++j) {
                                // Subtracts the same offset, returning the vertices to where they
                                // were before the outline pass.
                                vertices[j].posX -= vertices[j].normX * edgeOffset;
                                vertices[j].posY -= vertices[j].normY * edgeOffset;
                                vertices[j].posZ -= vertices[j].normZ * edgeOffset;
                            }
                        }

                        this.renderer.setSetting(3, 1);
                    } else {
                        this.drawnFaces = this.model.draw(this.renderer);
                    }

                    this.renderer.endFrame();
                    if (antiAlias) {
                        // Quality 0 and 1 downscale bilinearly; quality 2 averages 2x2 blocks.
                        if (this.antiAliasQuality != 2) {
                            int[] srcPixels = this.supersampleBuffer.getPixels();
                            int srcWidth = this.supersampleBuffer.getWidth();
                            int srcHeight = this.supersampleBuffer.getHeight();

                            for (int y = 0; y < srcHeight; ++y) {
                                int rowStart = srcWidth * y;

                                for (int x = 0; x < srcWidth; ++x) {
                                    int index = rowStart + x;
                                    int color = srcPixels[index];
                                    reds[index] = (color & 0xff0000) >> 16;
                                    greens[index] = (color & 0xff00) >> 8;
                                    blues[index] = color & 255;
                                }
                            }

                            // bilinear downscale in 8.8 fixed point
                            int[] dstPixels = this.frameBuffer.getPixels();
                            int dstWidth = this.frameBuffer.getWidth();
                            int dstHeight = this.frameBuffer.getHeight();
                            int srcX = 0;
                            int srcY = 0;
                            // Example: a 601-wide buffer into 401 columns gives (601 << 8) / 401 =
                            // 383, about 1.5 source pixels per step.
                            int stepX = (srcWidth << 8) / dstWidth;
                            int stepY = (srcHeight << 8) / dstHeight;

                            for (int y = 0; y < dstHeight; ++y) {
                                int row = srcY >> 8;
                                int fracY = srcY & 255;
                                int dstRow = dstWidth * y;
                                // Each output pixel reads the sample row and the next one, and the
                                // sample column and the next one, for its four neighbours.
                                int srcRow0 = srcWidth * row;
                                int srcRow1 = srcWidth * (row + 1);

                                for (int x = 0; x < dstWidth; ++x) {
                                    int col = srcX >> 8;
                                    int fracX = srcX & 255;
                                    int red00 = reds[srcRow0 + col];
                                    int green00 = greens[srcRow0 + col];
                                    int blue00 = blues[srcRow0 + col];
                                    int red01 = reds[srcRow0 + col + 1];
                                    int green01 = greens[srcRow0 + col + 1];
                                    int blue01 = blues[srcRow0 + col + 1];
                                    int red10 = reds[srcRow1 + col];
                                    int green10 = greens[srcRow1 + col];
                                    int blue10 = blues[srcRow1 + col];
                                    int red11 = reds[srcRow1 + col + 1];
                                    int green11 = greens[srcRow1 + col + 1];
                                    int blue11 = blues[srcRow1 + col + 1];
                                    int topRed = (red00 << 8) + (red01 - red00) * fracX;
                                    int topGreen = (green00 << 8) + (green01 - green00) * fracX;
                                    int topBlue = (blue00 << 8) + (blue01 - blue00) * fracX;
                                    dstPixels[dstRow + x] = 0xff000000
                                            | (topRed << 8) + ((red10 << 8) + (red11 - red10) * fracX - topRed) * fracY >> 16 << 16
                                            | (topGreen << 8) + ((green10 << 8) + (green11 - green10) * fracX - topGreen) * fracY >> 16 << 8
                                            | (topBlue << 8) + ((blue10 << 8) + (blue11 - blue10) * fracX - topBlue) * fracY >> 16;
                                    srcX += stepX;
                                }

                                srcX = 0;
                                srcY += stepY;
                            }
                        } else {
                            int[] srcPixels = this.supersampleBuffer.getPixels();
                            int srcWidth = this.supersampleBuffer.getWidth();
                            int srcHeight = this.supersampleBuffer.getHeight();

                            for (int y = 0; y < srcHeight; ++y) {
                                int rowStart = srcWidth * y;

                                for (int x = 0; x < srcWidth; ++x) {
                                    int index = rowStart + x;
                                    int color = srcPixels[index];
                                    reds[index] = (color & 0xff0000) >> 16;
                                    greens[index] = (color & 0xff00) >> 8;
                                    blues[index] = color & 255;
                                }
                            }

                            // average each 2x2 block into one pixel
                            int[] dstPixels = this.frameBuffer.getPixels();

                            for (int y = 0; y < srcHeight >> 1; ++y) {
                                // srcWidth * y >> 1 equals the frame buffer width times y, because
                                // the supersample width is exactly double.
                                int dstRow = srcWidth * y >> 1;
                                int srcRow = srcWidth * (y << 1);

                                for (int x = 0; x < srcWidth >> 1; ++x) {
                                    int dstIndex = dstRow + x;
                                    // Example: output (3, 2) averages source pixels (6, 4), (7,
                                    // 4), (6, 5) and (7, 5), with each channel summed and shifted
                                    // right by 2.
                                    int srcIndex = srcRow + (x << 1);
                                    dstPixels[dstIndex] = 0xff000000
                                            | reds[srcIndex] + reds[srcIndex + 1] + reds[srcIndex + srcWidth] + reds[srcIndex + srcWidth + 1] >> 2 << 16
                                            | greens[srcIndex] + greens[srcIndex + 1] + greens[srcIndex + srcWidth] + greens[srcIndex + srcWidth + 1] >> 2 << 8
                                            | blues[srcIndex] + blues[srcIndex + 1] + blues[srcIndex + srcWidth] + blues[srcIndex + srcWidth + 1] >> 2;
                                }
                            }
                        }
                    }

                    // needsRender is cleared only after the anti-aliased frame that follows a
                    // release has been drawn.
                    if (lastFrame) {
                        this.needsRender = false;
                    }

                    source.newPixels();
                    ++this.frameCount;
                    // repaint leads to update, which paints without clearing.
                    this.repaint();
                }

                // resume auto rotation two seconds after the last drag
                if (!this.needsRender && (this.rotSpeedX != 0.0F || this.rotSpeedY != 0.0F || this.rotSpeedZ != 0.0F) && System.currentTimeMillis() - this.lastReleaseTime > 2000L) {
                    this.needsRender = true;
                    this.autoRotate = true;
                    this.useAntiAlias = false;
                    this.lastTime = System.currentTimeMillis();
                }

                try {
                    // The 35 ms sleep also paces the idle loop, which only polls the flags.
                    Thread.sleep(35L);
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * Sets every top-level node to WIREFRAME (2), POINT (1), or 3 for any other value, and asks
     * for one frame.
     */
    public void setFillMode(String mode) {
        if (this.initialized) {
            int fill = 3;
            if (mode.equalsIgnoreCase("WIREFRAME")) {
                fill = 2;
            }

            if (mode.equalsIgnoreCase("POINT")) {
                fill = 1;
            }

            SceneNode root = this.model.getRoot();
            SceneNode[] children = root.getChildren();

            for (int i = 0; i < children.length; ++i) {
                children[i].setFillMode(fill);
            }

            this.dirty = true;
        }
    }

    public void setFillMode(String objectNames, String mode) {
        if (this.initialized) {
            int fill = 3;
            if (mode.equalsIgnoreCase("WIREFRAME")) {
                fill = 2;
            }

            if (mode.equalsIgnoreCase("POINT")) {
                fill = 1;
            }

            SceneNode root = this.model.getRoot();
            SceneNode[] children = root.getChildren();
            // Names are split on commas and spaces, and each is a case-insensitive prefix.
            // Example: "body, wheel" matches "Body01" and "WHEEL_L"; a node name shorter than a
            // prefix is skipped.
            StringTokenizer tokenizer = new StringTokenizer(objectNames, ", ");
            int count = tokenizer.countTokens();

            for (int i = 0; i < count; ++i) {
                String prefix = tokenizer.nextToken();

                for (int j = 0; j < children.length; ++j) {
                    String childName = children[j].getName();
                    if (prefix.length() <= childName.length()) {
                        String head = childName.substring(0, prefix.length());
                        if (prefix.equalsIgnoreCase(head)) {
                            children[j].setFillMode(fill);
                        }
                    }
                }
            }

            this.dirty = true;
        }
    }

    /**
     * Copies a spec onto a mesh: the colour scaled by the ambient, diffuse and luminosity factors,
     * a grey specular, and the maps. Example: red 0.8 with diffuse 0.5 gives a diffuse red of 0.4.
     * The colour fields are stored too, because buildShadowModel and run rebuild vertex colours
     * from them.
     */
    private void applyMaterial(Material mesh, ModelPart spec) {
        mesh.setName(spec.name);
        mesh.setAmbient(spec.red * spec.ambient, spec.green * spec.ambient, spec.blue * spec.ambient);
        mesh.setDiffuse(spec.red * spec.diffuse, spec.green * spec.diffuse, spec.blue * spec.diffuse, spec.alpha);
        mesh.setSpecular(spec.specular, spec.specular, spec.specular, 1.0F);
        mesh.setShininess(spec.shininess);
        mesh.setEmissive(spec.red * spec.luminosity, spec.green * spec.luminosity, spec.blue * spec.luminosity);
        mesh.colorRed = spec.red;
        mesh.colorGreen = spec.green;
        mesh.colorBlue = spec.blue;
        // Counts the channels taken by colour and alpha maps, so an environment map lands on
        // channel 0, 1 or 2.
        int channel = 0;
        if (spec.colorMap != null) {
            mesh.setSampler(0, spec.colorMap);
            mesh.setChannelParam(0, 1, 2);
            mesh.setChannelParam(0, 2, 2);
            mesh.setChannelParam(0, 3, 3);
            if (((TextureImage) spec.colorMap.getLevel(0)).hasAlpha()) {
                mesh.setChannelParam(0, 4, 4);
                mesh.setChannelParam(0, 5, 3);
            }

            ++channel;
        }

        // The alpha map also uses sampler 0, replacing a colour map set just above, yet it still
        // advances the channel.
        if (spec.alphaMap != null) {
            mesh.setSampler(0, spec.alphaMap);
            mesh.setChannelParam(0, 1, 4);
            mesh.setChannelParam(0, 2, 2);
            mesh.setChannelParam(0, 4, 4);
            mesh.setChannelParam(0, 5, 3);
            ++channel;
        }

        if (spec.envMap != null) {
            mesh.setSampler(channel, spec.envMap);
            mesh.setChannelParam(channel, 1, 3);
            mesh.setChannelParam(channel, 2, 1);
            // Param 3 = 5 on a bump-mapped environment channel keeps run from regenerating its UVs
            // on each frame.
            if (spec.bumpMap != null) {
                mesh.setChannelParam(channel, 3, 5);
            } else {
                mesh.setChannelParam(channel, 3, 3);
            }
        }

        if (spec.bumpMap != null) {
            mesh.setBumpMap(spec.bumpMap);
        }

        // The vertex colour is the full material colour. Example: red 0.5 gives 127.
        mesh.setVertexColor(0xff000000 | (int) (spec.red * 255.0F) << 16 | (int) (spec.green * 255.0F) << 8 | (int) (spec.blue * 255.0F));
    }

    /**
     * State 0 hides every top-level node and any other value shows them; one frame is requested.
     */
    public void setVisualState(int state) {
        if (this.initialized) {
            SceneNode root = this.model.getRoot();
            SceneNode[] children = root.getChildren();

            for (int i = 0; i < children.length; ++i) {
                if (state == 0) {
                    children[i].setVisible(false);
                } else {
                    children[i].setVisible(true);
                }
            }

            this.dirty = true;
        }
    }

    /**
     * Uses the same prefix matching as the two-argument setFillMode.
     */
    public void setVisualState(String objectNames, int state) {
        if (this.initialized) {
            SceneNode root = this.model.getRoot();
            SceneNode[] children = root.getChildren();
            StringTokenizer tokenizer = new StringTokenizer(objectNames, ", ");
            int count = tokenizer.countTokens();

            for (int i = 0; i < count; ++i) {
                String prefix = tokenizer.nextToken();

                for (int j = 0; j < children.length; ++j) {
                    String childName = children[j].getName();
                    if (prefix.length() <= childName.length()) {
                        String head = childName.substring(0, prefix.length());
                        if (prefix.equalsIgnoreCase(head)) {
                            if (state == 0) {
                                children[j].setVisible(false);
                            } else {
                                children[j].setVisible(true);
                            }
                        }
                    }
                }
            }

            this.dirty = true;
        }
    }

    /**
     * Starts a render thread only if none is recorded.
     */
    public void start() {
        if (this.animationThread == null) {
            this.animationThread = new Thread(this);
            this.animationThread.start();
        }

    }

    /**
     * Clearing the field lets the loop in run end after its current iteration; the thread is not
     * interrupted.
     */
    public void stop() {
        if (this.animationThread != null) {
            this.animationThread = null;
        }

    }

    /**
     * Skips the background clear that Component.update performs, so the previous frame stays on
     * screen until the offscreen image is copied over it.
     */
    public void update(Graphics graphics) {
        this.paint(graphics);
    }

    /**
     * Schedules a shadow rebuild and a frame. It has no effect before setup finishes or when soft
     * shadows were not enabled by parameter.
     */
    public void updateSoftShadow() {
        if (this.initialized) {
            if (this.softShadowEnabled) {
                this.shadowDirty = true;
                this.dirty = true;
            }

        }
    }
}
