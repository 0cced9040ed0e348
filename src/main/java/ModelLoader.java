/*
 * Loads a model from a zip archive fetched relative to the applet's code base: load opens the
 * archive, finds the first entry whose name ends in "j3d", and readModel walks its tagged chunks.
 * Every multi-byte value passes through readInt, which pulls four bytes through decryptModelByte
 * and advances bytesRead, so chunk bounds, the progress ratio and the per-byte key schedule all
 * depend on that one shared counter. Material chunks fill the materials list. Group chunks build
 * SceneNode children of rootGroup holding Material meshes that refer to those materials by index,
 * so a material must be read before the meshes that use it. After parsing, resolveMaterials loads
 * any textures still unset, reopening the same archive for each image through loadImage.
 */
import java.applet.Applet;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import veldavel.lower.Vector3;
import veldavel.lower.MipmapSampler;
import veldavel.lower.HeightMap;
import veldavel.lower.Material;
import veldavel.lower.SoftwareRenderer;
import veldavel.lower.TextureImage;
import veldavel.lower.Vertex;
import veldavel.upper.SceneNode;
import veldavel.upper.SceneStats;

/**
 * Parsing state lives in fields between calls, so one instance handles one load at a time; load
 * resets bytesRead, materials, scene and rootGroup, while the other fields are set as the stream
 * is read.
 */
public class ModelLoader
{

    /**
     * Supplies the code base that archive paths are resolved against and the toolkit that decodes
     * image bytes.
     */
    private Applet applet;
    private SoftwareRenderer renderer;
    /**
     * Archive path as passed to load; loadImage reopens this same archive to find each texture
     * entry.
     */
    private String filePath;
    /**
     * Everything up to and including the last '/', so "models/car.zip" gives "models/" and a path
     * without '/' gives "" because lastIndexOf returns -1.
     */
    private String basePath;  //  подкаталог файла
    /**
     * Stream that readModel and every read helper consume; it is opened and closed inside load.
     */
    private ZipInputStream zipIn;
    /**
     * Model bytes consumed so far, skipped bytes included; chunk loops measure their progress
     * against it and its low byte selects the decryption key.
     */
    private int bytesRead;
    /**
     * Offset of the next byte within the current image entry, counted after its four key bytes.
     */
    private int decryptPos;
    /**
     * Declared model size from the header; it stays 0 until a header is read, and getProgress
     * returns 0 in that case.
     */
    private int totalSize = 0;

    private SceneStats scene;
    private SceneNode rootGroup;
    /**
     * One ModelPart per MATL chunk in file order; a mesh's material index is a position in this
     * list.
     */
    private Vector materials;  // список материалов
    /**
     * Filter mode handed to every MipmapSampler built from color, alpha and environment images;
     * value 3 also builds the mipmap chain.
     */
    private int filterMode;

    /**
     * First four bytes of the model entry; when they are not the signature they act as the key for
     * decryptModelByte.
     */
    private int headerByte0, headerByte1, headerByte2, headerByte3;
    /**
     * First four bytes of an image entry when the model is encrypted; they are reloaded for each
     * image.
     */
    private int key0, key1, key2, key3;
    /**
     * Value 4 skips the per-corner normal smoothing in readMesh and the loading of bump and
     * environment maps.
     */
    private int renderMode;
    /**
     * Set by each group's NAME chunk and left in place for later groups and for resolveMaterials
     * until another NAME chunk changes it.
     */
    private boolean noTextures = false;
    /**
     * Decided from the model header in readModel and then also applied to every image entry read
     * by loadImage.
     */
    private boolean encrypted;
    
    /**
     * Only stores collaborators; nothing is read until load is called.
     */
    public ModelLoader(Applet applet, SoftwareRenderer renderer, int renderMode)
    {
        this.applet = applet;
        this.renderer = renderer;

        this.renderMode = renderMode;
    }

    /**
     * Builds the edges v0→v1 and v0→v2 from vertex positions and returns v01.cross(v02) without
     * normalizing it; readMesh normalizes copies when comparing directions but sums these raw
     * values when blending normals.
     */
    private Vector3 computeNormal(Vertex v0, Vertex v1, Vertex v2)
    {

        Vector3 pos0 = new Vector3();
        Vector3 pos1 = new Vector3();
        Vector3 pos2 = new Vector3();

        pos0.x = v0.posX;
        pos0.y = v0.posY;
        pos0.z = v0.posZ;
        pos1.x = v1.posX;
        pos1.y = v1.posY;
        pos1.z = v1.posZ;
        pos2.x = v2.posX;
        pos2.y = v2.posY;
        pos2.z = v2.posZ;

        Vector3 v01 = new Vector3();
        Vector3 v02 = new Vector3();

        v01.x = pos1.x - pos0.x;
        v01.y = pos1.y - pos0.y;
        v01.z = pos1.z - pos0.z;
        v02.x = pos2.x - pos0.x;
        v02.y = pos2.y - pos0.y;
        v02.z = pos2.z - pos0.z;

        return v01.cross(v02);
    }

    /**
     * Entries of data1 are shifted by base so they address vertices appended after the first base
     * vertices; with data0 of length 3, data1 {0,2,1} and base 4, the tail becomes {4,6,5}.
     */
    private int[] concatIndices(int[] data0, int[] data1, int base)
    {
        int[] i = new int[data0.length + data1.length];

        for (int a = 0; a < data0.length; a++)
        {
            i[a] = data0[a];
        }

        for (int a = 0; a < data1.length; a++)
        {
            i[a + data0.length] = data1[a] + base;
        }

        return i;
    }

    /**
     * Copies references, so the result holds the same Vertex objects as the two inputs.
     */
    private Vertex[] concatVertices(Vertex[] data0, Vertex[] data1)
    {
        Vertex[] v = new Vertex[data0.length + data1.length];

        for (int a = 0; a < data0.length; a++)
        {
            v[a] = data0[a];
        }

        for (int a = 0; a < data1.length; a++)
        {
            v[a + data0.length] = data1[a];
        }

        return v;
    }

    /**
     * Scales each RGB channel of the image by level, clamps it to 0..255 and forces alpha to 255;
     * pixel 0x80C04020 at level 1.5 gives red 192×1.5=288→255, green 64×1.5=96, blue 32×1.5=48, so
     * 0xFFFF6030. Returns null when TextureImage.loadImage reports failure.
     */
    private MipmapSampler createTexture(Image img, float level)
    {
        int a, pix;

        TextureImage miptex = new TextureImage();

        if (miptex.loadImage(img) == false)
        {
            return null;
        }

        int[] tex = miptex.getPixels();

        for (a = 0; a < tex.length; a++)
        {
            pix = tex[a];
            int r = (int) (((pix & 0x00ff0000) >> 16) * level); // red
            if (r < 0)
            {
                r = 0;
            }
            if (r > 255)
            {
                r = 255;
            }
            int g = (int) (((pix & 0x0000ff00) >> 8) * level); // green
            if (g < 0)
            {
                g = 0;
            }
            if (g > 255)
            {
                g = 255;
            }
            int b = (int) ((pix & 0x000000ff) * level); // blue
            if (b < 0)
            {
                b = 0;
            }
            if (b > 255)
            {
                b = 255;
            }
            // The alpha byte is rebuilt as 0xff, so any alpha in the source image is dropped.
            tex[a] = 0xff000000 | (r << 16) | (g << 8) | b;
        }

        MipmapSampler mip = new MipmapSampler();
        mip.putLevel(0, miptex);
        mip.setFilterMode(filterMode);
        // Only mode 3 builds the mipmap chain; other modes sample level 0 alone.
        if (filterMode == 3)
        {
            mip.buildMipmaps();
        }

        return mip;
    }

    /**
     * read returns -1 at end of stream, which becomes EOFException; load catches it and returns
     * null, so a truncated model fails as a whole. Bytes must be decrypted in read order with
     * bytesRead advanced exactly once per byte, because the key depends on that counter.
     */
    private int decryptModelByte(int data) throws EOFException
    {
        if (data < 0)       // поток кончился раньше объявленного размера
        {
            throw new EOFException();
        }
        if (encrypted)
        {
            // Only the low 8 bits of the position are used, so the key sequence repeats every 256
            // bytes.
            int i = bytesRead & 0x000000ff; // ключ смешивается с номером байта в потоке
            // The & binds after all the additions, so the whole key sum is cut to one byte; at
            // position 0 the key is headerByte0, and a byte of 10 with headerByte0 30 gives -20,
            // which the next step turns into 236.
            data -= (headerByte0 + i + ((headerByte1 + i) * i))
                    + ((headerByte2 + i) * (i * i))
                    + ((headerByte3 + i) * (i * i * i)) & 0x000000ff;
            if (data < 0)
            {
                data += 256;
            }
        }

        return data;
    }

    /**
     * Same schedule as decryptModelByte but keyed by key0..key3 and decryptPos; no -1 check is
     * needed because loadImage stops at -1 before calling it.
     */
    private int decryptImageByte(int data)
    {
        if (encrypted)
        {
            int i = decryptPos & 0x000000ff; // ключ смешивается с номером байта в потоке
            data -= (key0 + i + ((key1 + i) * i)) + ((key2 + i) * (i * i))
                    + ((key3 + i) * (i * i * i)) & 0x000000ff;
            if (data < 0)
            {
                data += 256;
            }
        }

        return data;
    }

    /**
     * Copies materials into an array in file order; materials is created by load, so this must
     * follow a load call.
     */
    public ModelPart[] getMaterials()
    {
        ModelPart[] f = new ModelPart[materials.size()];

        for (int a = 0; a < materials.size(); a++)
        {
            f[a] = (ModelPart) materials.elementAt(a);
        }

        return f;
    }

    /**
     * Fraction of the declared size consumed, e.g. 512 of 2048 bytes gives 0.25.
     */
    public float getProgress()
    {
        if (totalSize == 0)
        {
            return 0;
        }
        return (float) bytesRead / (float) totalSize;
    }

    /**
     * Turns an archive image into a HeightMap, calls bumpNormals(0.2f) and fixes its filter mode
     * at 2 whatever filterMode says; returns null when loadHeights fails.
     */
    private HeightMap loadBumpMap(String filename)
    {

        HeightMap miptex = new HeightMap();
        Image image = loadImage(filename);

        if (miptex.loadHeights(image) == false)
        {
            return null;
        }
        miptex.bumpNormals(0.2f);
        miptex.setFilterMode(2);

        return miptex;
    }

    /**
     * Reopens the archive named by filePath, not by filename, and decodes the entry that matches
     * filename; any exception makes the result null.
     */
    private Image loadImage(String filename)
    {
        Image image = null;

        try
        {
            // если просто file , то загрузка с диска
            // если http, то с сервера
            URL url = null;
            url = new URL(applet.getCodeBase().toString() + filePath);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(url.openStream()));
            ZipEntry entry;

            // считываем оглавление zip-файла
            while ((entry = zin.getNextEntry()) != null)
            {
                // A suffix match, so "tex.png" matches "maps/tex.png" and also "mytex.png"; the
                // first matching entry wins.
                if (entry.getName().endsWith(filename))
                {
                    // если зашифровано, считываем ключ шифрования
                    if (encrypted)
                    {
                        // The key bytes are read raw, before any decryption, and decryptPos is
                        // reset so the first image byte uses position 0.
                        key0 = zin.read();
                        key1 = zin.read();
                        key2 = zin.read();
                        key3 = zin.read();
                        decryptPos = 0;   // какой байт расшифровываем
                    }
                    break;
                }
            }

            // пишем в массив данных изображения, попутно расшифровываем, если надо
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int byteBuffer;
            while ((byteBuffer = zin.read()) != -1)
            {
                // decryptPos advances after each byte so each byte's key follows its offset within
                // the entry.
                bos.write(decryptImageByte(byteBuffer));
                decryptPos++;
            }

            // The decoded bytes go straight to the toolkit; the image format is whatever the entry
            // contains.
            image = applet.getToolkit().createImage(bos.toByteArray());

            zin.close();

        }
        catch (Exception e)
        {
            return null;
        }

        return image;
    }

    /**
     * For each material, reuses a map another material already loaded under the same names before
     * loading a new one. Materials resolved while their meshes were read are skipped by the null
     * checks, so this pass loads maps for the rest, including ones whose earlier load returned
     * null.
     */
    private void resolveMaterials()
    {

        for (int a = 0; a < materials.size(); a++)
        {
            ModelPart mat = (ModelPart) materials.elementAt(a);

            // загрузка цветовой карты
            if (mat.colorMapName != null && mat.colorMap == null)
            {
                // если задан альфа-канал, ищем среди загруженных карту с тем же альфа-каналом
                if (mat.alphaMapName != null)
                {
                    // A color map is shared only when the alpha name also matches, because
                    // createMaterialMap builds both into one texture.
                    for (int b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.colorMapName != null && mat2.alphaMapName != null)
                        {
                            if (mat.colorMapName.equals(mat2.colorMapName) && mat.alphaMapName.equals(mat2.alphaMapName)
                                    && mat2.colorMap != null)
                            {
                                mat.colorMap = mat2.colorMap;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    for (int b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.colorMapName != null && mat2.alphaMapName == null)
                        {
                            if (mat.colorMapName.equals(mat2.colorMapName) && mat2.colorMap != null)
                            {
                                mat.colorMap = mat2.colorMap;
                                break;
                            }
                        }
                    }
                }
                // если не нашли 
                if (mat.colorMap == null)
                {
                    mat.colorMap = createMaterialMap(mat.colorMapName, mat.alphaMapName);
                }
            }

            // загрузка альфа-канала
            if (mat.alphaMapName != null && mat.colorMap == null && mat.alphaMap == null)
            {
                for (int b = 0; b < materials.size(); b++)
                {
                    ModelPart mat2 = (ModelPart) materials.elementAt(b);
                    if (mat2.colorMapName == null && mat2.alphaMapName != null)
                    {
                        if (mat.alphaMapName.equals(mat2.alphaMapName) && mat2.alphaMap != null)
                        {
                            mat.alphaMap = mat2.alphaMap;
                            break;
                        }
                    }
                }
                if (mat.alphaMap == null)
                {
                    // The alpha name is passed as both color and alpha file, so the same image
                    // provides both.
                    mat.alphaMap = createMaterialMap(mat.alphaMapName, mat.alphaMapName);
                }
            }

            // в режиме 4 и для ключевых кадров карты рельефа и окружения не загружаются
            if (renderMode != 4 && !noTextures)
            {
                // загрузка карты рельефа
                if (mat.bumpMapName != null && mat.bumpMap == null)
                {
                    for (int b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.bumpMapName != null)
                        {
                            if (mat.bumpMapName.equals(mat2.bumpMapName) && mat2.bumpMap != null)
                            {
                                mat.bumpMap = mat2.bumpMap;
                                break;
                            }
                        }
                    }
                    if (mat.bumpMap == null)
                    {
                        mat.bumpMap = loadBumpMap(mat.bumpMapName);
                    }
                }

                // загрузка карты окружения
                if (mat.envMapName != null && mat.envImage == null)
                {
                    for (int b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.envMapName != null && mat2.envImage != null)
                        {
                            if (mat.envMapName.equals(mat2.envMapName))
                            {
                                // Equal levels share the finished texture; a different level
                                // shares only the Image and builds a new texture, since
                                // createTexture scales the pixels by the level.
                                if (mat.envMapLevel == mat2.envMapLevel)
                                {
                                    mat.envImage = mat2.envImage;
                                    mat.envMap = mat2.envMap;
                                }
                                else
                                {
                                    mat.envImage = mat2.envImage;
                                    mat.envMap = createTexture(mat.envImage, mat.envMapLevel);
                                }
                                break;
                            }
                        }
                    }
                    if (mat.envImage == null)
                    {
                        mat.envImage = loadImage(mat.envMapName);
                        mat.envMap = createTexture(mat.envImage, mat.envMapLevel);
                    }
                }
            }
        }
    }

    /**
     * Returns null after printing the exception if opening or parsing fails. An archive without a
     * "j3d" entry, or a model whose signature is not found, still yields a scene with an empty
     * root.
     */
    public SceneStats load(String filename, int filterMode)
    {

        String entryName;
        filePath = filename;
        this.filterMode = filterMode;
        bytesRead = 0;
        materials = new Vector();
        scene = new SceneStats();
        rootGroup = new SceneNode();
        basePath = filename.substring(0, filename.lastIndexOf('/') + 1);

        try
        {
            // если просто file , то загрузка с диска
            // если http, то с сервера
            URL url = null;
            // The URL is the code base string with filename appended, so filename must be relative
            // to the code base.
            url = new URL(applet.getCodeBase().toString() + filename);
            zipIn = new ZipInputStream(new BufferedInputStream(url.openStream()));
            ZipEntry entry;

            // считываем оглавление zip-файла
            while ((entry = zipIn.getNextEntry()) != null)
            {
                entryName = entry.getName();

                if (entryName.endsWith("j3d"))
                {
                    // Only the first matching entry is parsed; the loop stops after it.
                    readModel();
                    break;
                }

            }

            zipIn.close();

        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            return null;
        }

        // Moves bytesRead one past the parsed bytes, so when the chunk loop ran to totalSize
        // getProgress reports slightly above 1.
        bytesRead++;

        // загрузка текстур материалов
        resolveMaterials();

        scene.setRoot(rootGroup);
        return scene;
    }

    /**
     * Loads the color image into a TextureImage and then the alpha image into its alpha; returns
     * null only when the color image fails to load.
     */
    private MipmapSampler createMaterialMap(String colorFile, String alphaFile)
    {

        TextureImage miptex = new TextureImage();
        Image image = null;

        if (colorFile != null)
        {
            image = loadImage(colorFile);
            if (miptex.loadImage(image) == false)
            {
                return null;
            }
        }

        if (alphaFile != null)
        {
            image = loadImage(alphaFile);
            miptex.loadAlphaFromImage(image);
        }

        MipmapSampler mip = new MipmapSampler();
        mip.putLevel(0, miptex);
        mip.setFilterMode(filterMode);
        if (filterMode == 3)
        {
            mip.buildMipmaps();
        }

        return mip;
    }

    /**
     * chunkEndPos is the subchunk's length including its 8-byte tag and length, which the caller
     * already read, hence the "- 8" bound. Each polygon is a count followed by that many vertex
     * indices.
     */
    private int[] readFaces(int chunkEndPos) throws Exception
    {
        int bytesReadInChunk;
        int[] in;
        int a, b, i;
        int total = 0;
        FaceGroup v;

        Vector faceList = new Vector();

        bytesReadInChunk = bytesRead;
        while (bytesRead - bytesReadInChunk < chunkEndPos - 8)
        {
            v = new FaceGroup();

            v.count = readInt();
            v.indices = new int[v.count];
            for (a = 0; a < v.count; a++)
            {
                v.indices[a] = readInt();
            }
            faceList.addElement(v);
        }

        for (a = 0; a < faceList.size(); a++)
        {
            // A polygon of n corners yields n - 2 triangles, three indices each; a quad adds 6.
            total += (((FaceGroup) faceList.elementAt(a)).count - 2) * 3;
        }
        in = new int[total];

        // разбиваем многоугольники веером на треугольники с обратным порядком обхода
        a = 0;
        for (i = 0; i < faceList.size(); i++)
        {
            v = (FaceGroup) faceList.elementAt(i);
            for (b = 0; b < v.count - 2; b++)
            {
                // Fan from corner 0 with reversed order: quad {a,b,c,d} becomes (a,c,b) and
                // (a,d,c).
                in[a] = v.indices[0];
                in[a + 1] = v.indices[b + 2];
                in[a + 2] = v.indices[b + 1];
                a += 3;
            }
        }

        return in;
    }

    /**
     * Reads the header and then dispatches top-level chunks until bytesRead reaches totalSize;
     * each chunk is a tag int and a length int that includes those 8 bytes.
     */
    private void readModel() throws Exception
    {
        int tag;

        // Read directly from zipIn, bypassing decryption and bytesRead, because these bytes decide
        // whether decryption applies.
        headerByte0 = zipIn.read();
        headerByte1 = zipIn.read();
        headerByte2 = zipIn.read();
        headerByte3 = zipIn.read();
        tag = (headerByte0 << 24) | (headerByte1 << 16) | (headerByte2 << 8) | headerByte3;

        if (tag != 0x4A334431)       // если нет сигнатуры "J3D1", то файл зашифрован, а прочитанные байты - ключ
        {
            encrypted = true;
            // With encryption the four key bytes are not counted, so the first decrypted byte uses
            // key position 0 and the signature must appear after decryption.
            tag = readInt();
            totalSize = readInt();
        }
        else                    // иначе файл не зашифрован
        {
            encrypted = false;
            // In the plain case the signature is counted, so bytesRead and totalSize are both
            // measured from the start of the entry.
            bytesRead += 4;
            totalSize = readInt();
        }

        // сигнатура так и не найдена - файл не читаем
        if (tag != 0x4A334431)
        {
            // No signature even after decryption: nothing is parsed and load still returns the
            // empty scene.
            return;
        }


        while (bytesRead < totalSize)
        {
            tag = readInt();
            int chunkEndPos = readInt();

            switch (tag)
            {
                case 0x4D41544C:    // MATL
                    readMaterial(chunkEndPos);
                    break;


                case 0x4F424A54:    // OBJT
                    readGroup(chunkEndPos);
                    break;


                default:
                    // A chunk of length 20 carries 12 payload bytes, so unknown chunks are passed
                    // over by length minus the 8 header bytes.
                    skipBytes(chunkEndPos - 8);
                    break;
            }
        }
    }

    /**
     * The material is appended before its subchunks are read, so its list position equals its MATL
     * order. Known subchunks read their fields directly without checking chunkLength; unknown ones
     * are skipped by length.
     */
    private void readMaterial(int chunkEndPos) throws Exception
    {
        int a;
        int bytesReadInChunk;
        ModelPart mat;

        bytesReadInChunk = bytesRead;
        mat = new ModelPart();
        materials.addElement(mat);

        while (bytesRead - bytesReadInChunk < chunkEndPos - 8)
        {
            a = readInt();
            int chunkLength = readInt();

            switch (a)
            {
                case 0x414D4150:             // AMAP      name of alpha map
                    mat.alphaMapName = readString();
                    break;

                case 0x414D4249:            // AMBI      ambient
                    mat.ambient = readFloat();
                    break;

                case 0x424D4150:         // BMAP      name of bump map
                    mat.bumpMapName = readString();
                    break;

                case 0x434D4150:              // CMAP      name of color map
                    mat.colorMapName = readString();
                    break;

                case 0x434F4C52:          // COLR      RGBA
                    mat.red = readFloat();
                    mat.green = readFloat();
                    mat.blue = readFloat();
                    mat.alpha = readFloat();
                    break;

                case 0x44494646:              // DIFF      diffuse
                    mat.diffuse = readFloat();
                    break;

                case 0x454D4150:              // EMAP      name and level of environment map
                    mat.envMapName = readString();
                    mat.envMapLevel = readFloat();
                    break;

                case 0x4C554D49:              // LUMI      self-illumination
                    mat.luminosity = readFloat();
                    break;

                case 0x4E414D45:              // NAME      name of material
                    mat.name = readString();
                    break;

                case 0x53504543:              // SPEC      specular
                    mat.specular = readFloat();
                    break;

                case 0x53504F57:             // SPOW      specular power
                    mat.shininess = readFloat();
                    break;

                default:
                    skipBytes(chunkLength - 8);
                    break;
            }
        }
    }

    /**
     * chunkEndPos is the MESH chunk length; the loop bound subtracts 12 for the tag and length
     * plus the material index read before bytesReadInChunk is captured. Returns a Material holding
     * vertices, indices, bounds and, when materialIndex is not negative, that material's colors
     * and texture layers.
     */
    private Material readMesh(int chunkEndPos,
            float smoothingAngle, int mirrored, int mirrorAxes) throws Exception
    {

        int a, b, in, bytesReadInChunk;
        int face;
        int[] inputIndex, index = null;
        Vertex[] inputVertex, vertex = null;
        ModelPart mat0;
        Vector3[] normal, nm;
        Material mesh = new Material();

        // Two normals count as close when the dot product of their unit vectors exceeds the cosine
        // of the angle; the default 59.5° gives about 0.508, so faces exactly 60° apart (dot 0.5)
        // stay separate.
        float smoothAngle = (float) Math.cos((smoothingAngle * Math.PI) / 180);
        int materialIndex = readInt();

        bytesReadInChunk = bytesRead;
        while (bytesRead - bytesReadInChunk < chunkEndPos - 12)
        {

            a = readInt();
            int chunkLength = readInt();

            switch (a)
            {
                case 0x56585054:        // VXPT
                    vertex = readVertices(chunkLength);
                    break;

                case 0x56585556:        // VXUV
                    // UVs attach to the array from a VXPT subchunk read earlier in this mesh.
                    readUVs(vertex);
                    break;

                case 0x494E4458:        // INDX
                    index = readFaces(chunkLength);
                    break;

                default:
                    skipBytes(chunkLength - 8);     // 8 - это два int (0x ... & int size)
                    break;
            }
        }

        // отражаем сетку по отмеченным в битах осям
        if (mirrored == 1)
        {

            boolean[] mirror = new boolean[3];
            if ((mirrorAxes & 1) == 1)
            {
                mirror[0] = true;
            }
            if ((mirrorAxes & 2) == 2)
            {
                mirror[1] = true;
            }
            if ((mirrorAxes & 4) == 4)
            {
                mirror[2] = true;
            }

            for (b = 0; b < 3; b++)
            {
                if (mirror[b])
                {
                    float cx = 1;
                    float cy = 1;
                    float cz = 1;

                    if (b == 0)
                    {
                        cx = -1;
                    }
                    if (b == 1)
                    {
                        cy = -1;
                    }
                    if (b == 2)
                    {
                        cz = -1;
                    }

                    Vertex[] vertForMirror = new Vertex[vertex.length];
                    for (a = 0; a < vertex.length; a++)
                    {
                        vertForMirror[a] = new Vertex();
                        vertForMirror[a].posX = vertex[a].posX * cx;
                        vertForMirror[a].posY = vertex[a].posY * cy;
                        vertForMirror[a].posZ = vertex[a].posZ * cz;
                        // UVs are copied into new arrays; normals are not copied because they are
                        // computed below.
                        if (vertex[a].uCoords != null)
                        {
                            vertForMirror[a].uCoords = new float[1];
                            vertForMirror[a].uCoords[0] = vertex[a].uCoords[0];
                        }

                        if (vertex[a].vCoords != null)
                        {
                            vertForMirror[a].vCoords = new float[1];
                            vertForMirror[a].vCoords[0] = vertex[a].vCoords[0];
                        }
                    }

                    // зеркально отражаем индексы, поменяв элементы местами
                    int[] ind = new int[index.length];
                    // A reflection reverses orientation, so swapping the last two indices of each
                    // triangle restores the original winding.
                    for (a = 0; a < index.length; a += 3)
                    {
                        ind[a] = index[a];
                        ind[a + 1] = index[a + 2];
                        ind[a + 2] = index[a + 1];
                    }

                    // комбинируем оригинальные и зеркальные данные
                    index = concatIndices(index, ind, vertex.length);
                    vertex = concatVertices(vertex, vertForMirror);
                }
            }
        }

        // рассчитываем вектора нормалей для всех полигонов
        if (renderMode != 4 && !noTextures)
        {
            // One raw normal per triangle; its length comes from computeNormal, so larger
            // triangles weigh more when normals are summed.
            normal = new Vector3[index.length / 3];
            for (a = 0; a < index.length / 3; a++)
            {
                normal[a] = computeNormal(vertex[index[a * 3]], vertex[index[a * 3 + 1]], vertex[index[a * 3 + 2]]);
            }

            // создаём массив полигонов РАЗДЕЛЯЕМЫХ вершин
            // это - каждая вершина полигона независима от других вершин этого же полигона

            // новый массив содержит:
            // все позиции и UV координаты  как в оригинальном массиве,
            // а также нормали вычисленные выше

            Vertex[] detvert = new Vertex[index.length];

            for (a = 0; a < index.length; a++)
            {
                face = (int) (a / 3);
                in = index[a];
                detvert[a] = new Vertex();
                detvert[a].posX = vertex[in].posX;
                detvert[a].posY = vertex[in].posY;
                detvert[a].posZ = vertex[in].posZ;
                detvert[a].normX = normal[face].x;
                detvert[a].normY = normal[face].y;
                detvert[a].normZ = normal[face].z;
                if (vertex[in].uCoords != null)
                {
                    detvert[a].uCoords = new float[1];
                    detvert[a].uCoords[0] = vertex[in].uCoords[0];
                }
                if (vertex[in].vCoords != null)
                {
                    detvert[a].vCoords = new float[1];
                    detvert[a].vCoords[0] = vertex[in].vCoords[0];
                }
            }

            // Starts as the identity: corner a draws vertex a until it is merged into another
            // corner.
            inputIndex = new int[index.length];
            for (a = 0; a < index.length; a++)
            {
                inputIndex[a] = a;
            }

            // Unit copies used only for the angle test, so merging compares directions while sums
            // use the raw normals.
            nm = new Vector3[index.length];
            for (a = 0; a < index.length; a++)
            {
                nm[a] = new Vector3(detvert[a].normX, detvert[a].normY, detvert[a].normZ);
                nm[a].normalize();
            }

            // вершины с одинаковым индексом и близкими нормалями сливаем в первую,
            // суммируя их нормали
            for (a = 0; a < index.length; a++)
            {
                float nX = detvert[a].normX;
                float nY = detvert[a].normY;
                float nZ = detvert[a].normZ;
                float nLength = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);

                for (b = a + 1; b < index.length; b++)
                {

                    // Index -1 marks a corner already merged, so it is never absorbed twice; a
                    // merged corner also absorbs nothing, since its own index is -1.
                    if (index[a] == index[b] && index[b] != -1)
                    {

                        float dotProduct = nm[a].dot(nm[b]);

                        if (dotProduct > smoothAngle)
                        {
                            index[b] = -1;     // маркируем как лишний
                            // A corner only redirects to a that still survives, since a is always
                            // checked before any later corner can mark it.
                            inputIndex[b] = a; // запоминаем, какой вершиной заменён

                            // создаём нормаль в виде суммы 2-х нормалей
                            nX += detvert[b].normX;
                            nY += detvert[b].normY;
                            nZ += detvert[b].normZ;
                        }
                    }
                }

                // приводим результирующий вектор к исходной длине
                float nLengthFinal = (float) Math.sqrt(nX * nX + nY * nY + nZ * nZ);
                // Rescales the sum to corner a's original length; a sum of length 3 from a
                // length-2 normal is multiplied by 2/3.
                float factor = nLength / nLengthFinal;
                detvert[a].normX = nX * factor;
                detvert[a].normY = nY * factor;
                detvert[a].normZ = nZ * factor;
            }

            // новые номера для оставшихся (не лишних) вершин
            int[] inps = new int[index.length];
            int k = 0;

            for (a = 0; a < index.length; a++)
            {
                if (index[a] != -1)
                {         // не лишняя вершина
                    inps[a] = k;
                    k++;
                }
                else
                {
                    inps[a] = -1;
                }
            }

            // переводим индексы на новую нумерацию
            for (a = 0; a < index.length; a++)
            {
                inputIndex[a] = inps[inputIndex[a]];
            }

            // создаём массив оставшихся вершин
            inputVertex = new Vertex[k];
            k = 0;
            for (a = 0; a < detvert.length; a++)
            {
                if (index[a] != -1)
                {       // не лишняя вершина
                    inputVertex[k] = detvert[a];
                    k++;
                }
            }

            // если 2 или более вершин совпадают по позиции и нормали близки,
            // даём им общую нормаль
            nm = new Vector3[inputVertex.length];
            for (a = 0; a < inputVertex.length; a++)
            {
                nm[a] = new Vector3(inputVertex[a].normX, inputVertex[a].normY, inputVertex[a].normZ);
                nm[a].normalize();
            }

            // Marks vertices already placed in a group so each joins at most one group led by an
            // earlier vertex.
            boolean[] join = new boolean[inputVertex.length];

            for (a = 0; a < inputVertex.length; a++)
            {
                Vector mergeVertex = new Vector();
                mergeVertex.addElement(inputVertex[a]);

                for (b = a + 1; b < inputVertex.length; b++)
                {

                    // Positions must match exactly; this joins corners that came from different
                    // source vertices at the same point, such as seams between a mesh and its
                    // mirrored copy.
                    if (inputVertex[a].posX == inputVertex[b].posX
                            && inputVertex[a].posY == inputVertex[b].posY
                            && inputVertex[a].posZ == inputVertex[b].posZ)
                    {
                        if (join[b] == false)
                        {
                            float dotProduct = nm[a].dot(nm[b]);

                            if (dotProduct > smoothAngle)
                            {
                                mergeVertex.addElement(inputVertex[b]);
                                join[b] = true;
                            }
                        }
                    }
                }
                // суммируем все нормали для mergeVertex
                nm[0] = new Vector3();
                for (b = 0; b < mergeVertex.size(); b++)
                {
                    Vertex vt = (Vertex) mergeVertex.elementAt(b);
                    nm[0].x += vt.normX;
                    nm[0].y += vt.normY;
                    nm[0].z += vt.normZ;
                }

                nm[0].normalize();

                for (b = 0; b < mergeVertex.size(); b++)
                {
                    Vertex vt = (Vertex) mergeVertex.elementAt(b);
                    vt.normX = nm[0].x;
                    vt.normY = nm[0].y;
                    vt.normZ = nm[0].z;
                }
            }

            mesh.setMesh(inputVertex, inputIndex);
        }
        else
        {
            // Keeps the shared vertices and leaves normal computation to the mesh itself.
            mesh.setMesh(vertex, index);
            mesh.computeNormals();
        }


        // Bounds are taken after setMesh so they cover the final vertices, mirrored copies
        // included.
        mesh.updateBounds();

        if (materialIndex >= 0)
        {
            mat0 = (ModelPart) materials.elementAt(materialIndex);

            mesh.setName(mat0.name);

            // Each lighting term scales the base color by its factor, e.g. red 0.8 with ambient
            // 0.25 gives ambient red 0.2; specular is a grey of the specular factor.
            mesh.setAmbient(mat0.red * mat0.ambient, mat0.green * mat0.ambient, mat0.blue * mat0.ambient);
            mesh.setDiffuse(mat0.red * mat0.diffuse, mat0.green * mat0.diffuse, mat0.blue * mat0.diffuse, mat0.alpha);
            mesh.setSpecular(mat0.specular, mat0.specular, mat0.specular, 1.0f);
            mesh.setShininess(mat0.shininess);

            float selfIllum = mat0.luminosity;
            mesh.setEmissive(mat0.red * selfIllum, mat0.green * selfIllum, mat0.blue * selfIllum);

            // сохраняем некоторые данные
            mesh.colorRed = mat0.red;
            mesh.colorGreen = mat0.green;
            mesh.colorBlue = mat0.blue;

            int texlayer;

            // загрузка цветовой карты
            if (mat0.colorMapName != null && mat0.colorMap == null)
            {
                // если задан альфа-канал, ищем среди загруженных карту с тем же альфа-каналом
                if (mat0.alphaMapName != null)
                {
                    for (b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.colorMapName != null && mat2.alphaMapName != null)
                        {
                            if (mat0.colorMapName.equals(mat2.colorMapName)
                                    && mat0.alphaMapName.equals(mat2.alphaMapName)
                                    && mat2.colorMap != null)
                            {
                                mat0.colorMap = mat2.colorMap;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    for (b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.colorMapName != null && mat2.alphaMapName == null)
                        {
                            if (mat0.colorMapName.equals(mat2.colorMapName) && mat2.colorMap != null)
                            {
                                mat0.colorMap = mat2.colorMap;
                                break;
                            }
                        }
                    }
                }
                // если не нашли 
                if (mat0.colorMap == null)
                {
                    mat0.colorMap = createMaterialMap(mat0.colorMapName, mat0.alphaMapName);
                }
            }

            //загрузка альфа-канала
            if (mat0.alphaMapName != null && mat0.colorMap == null && mat0.alphaMap == null)
            {
                for (b = 0; b < materials.size(); b++)
                {
                    ModelPart mat2 = (ModelPart) materials.elementAt(b);
                    if (mat2.colorMapName == null && mat2.alphaMapName != null)
                    {
                        if (mat0.alphaMapName.equals(mat2.alphaMapName) && mat2.alphaMap != null)
                        {
                            mat0.alphaMap = mat2.alphaMap;
                            break;
                        }
                    }
                }
                if (mat0.alphaMap == null)
                {
                    mat0.alphaMap = createMaterialMap(mat0.alphaMapName, mat0.alphaMapName);
                }
            }

            // в режиме 4 и для ключевых кадров карты рельефа и окружения не загружаются
            if (renderMode != 4 && !noTextures)
            {
                // загрузка карты рельефа
                if (mat0.bumpMapName != null && mat0.bumpMap == null)
                {
                    for (b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.bumpMapName != null && mat0.bumpMapName.equals(mat2.bumpMapName)
                                && mat2.bumpMap != null)
                        {
                            mat0.bumpMap = mat2.bumpMap;
                            break;
                        }
                    }
                    // не нашли? значит, загрузим
                    if (mat0.bumpMap == null)
                        mat0.bumpMap = loadBumpMap(
                                mat0.bumpMapName);
                }


                // загрузка карты окружения
                if (mat0.envMapName != null && mat0.envImage == null)
                {
                    for (b = 0; b < materials.size(); b++)
                    {
                        ModelPart mat2 = (ModelPart) materials.elementAt(b);
                        if (mat2.envMapName != null && mat0.envMapName.equals(mat2.envMapName)
                                && mat2.envImage != null)
                        {
                            if (mat0.envMapLevel == mat2.envMapLevel)
                            {
                                mat0.envImage = mat2.envImage;
                                mat0.envMap = mat2.envMap;
                            }
                            else
                            {
                                mat0.envImage = mat2.envImage;
                                mat0.envMap = createTexture(mat0.envImage, mat0.envMapLevel);
                            }
                            break;
                        }
                    }
                    if (mat0.envImage == null)
                    {
                        mat0.envImage = loadImage(mat0.envMapName);
                        mat0.envMap = createTexture(mat0.envImage, mat0.envMapLevel);
                    }
                }
            }

            //установка pass'ов...

            texlayer = 0;

            if (mat0.colorMap != null)
            {  // цветовая карта
                mesh.setSampler(texlayer, mat0.colorMap);
                mesh.setChannelParam(texlayer, 1, 2);
                mesh.setChannelParam(texlayer, 2, 2);
                mesh.setChannelParam(texlayer, 3, 3);
                // A color map carrying alpha gets two more channel settings on the same layer.
                if (((TextureImage) mat0.colorMap.getLevel(0)).hasAlpha())
                {
                    mesh.setChannelParam(texlayer, 4, 4);
                    mesh.setChannelParam(texlayer, 5, 3);
                }
                texlayer++;
            }

            if (mat0.alphaMap != null)
            {  // альфа-канал, всегда в слое 0
                // Always layer 0; an alpha map is loaded only while colorMap is null, so in that
                // case layer 0 is still free.
                mesh.setSampler(0, mat0.alphaMap);
                mesh.setChannelParam(0, 1, 4);
                mesh.setChannelParam(0, 2, 2);
                mesh.setChannelParam(0, 4, 4);
                mesh.setChannelParam(0, 5, 3);
                texlayer++;
            }

            if (mat0.envMap != null)
            {  // карта окружения
                mesh.setSampler(texlayer, mat0.envMap);
                mesh.setChannelParam(texlayer, 1, 3);
                mesh.setChannelParam(texlayer, 2, 1);
                if (mat0.bumpMap != null)
                {
                    // The third channel setting of the environment layer differs when a bump map
                    // is present.
                    mesh.setChannelParam(texlayer, 3, 5); // с картой рельефа
                }
                else
                {
                    mesh.setChannelParam(texlayer, 3, 3);
                }
            }

            // карта рельефа
            if (mat0.bumpMap != null)
            {
                mesh.setBumpMap(mat0.bumpMap);
            }

            // базовый цвет
            mesh.setVertexColor(0xff000000
                    | (((int) (mat0.red * 255)) << 16)
                    | (((int) (mat0.green * 255)) << 8)
                    | ((int) (mat0.blue * 255)));

        }

        return mesh;
    }

    /**
     * Each OBJT chunk becomes a SceneNode added to rootGroup before its subchunks are read. The
     * smoothing angle and mirror settings reach only MESH subchunks that follow them in the chunk,
     * because readMesh receives their current values.
     */
    private void readGroup(int chunkEndPos) throws Exception
    {
        int a;
        int bytesReadInChunk;
        // With no VISI subchunk the group stays visible, since any nonzero value counts as
        // visible.
        int visible = 0x0000000f;
        int mirrored = 0;
        int mirrorAxes = 0;
        SceneNode group = new SceneNode();
        float smoothingAngle = 59.5f;
        Material mesh;

        bytesReadInChunk = bytesRead;
        rootGroup.addChild(group);
        while (bytesRead - bytesReadInChunk < chunkEndPos - 8)
        {
            a = readInt();
            int chunkLength = readInt();
            switch (a)
            {
                case 0x4E414D45:            // NAME: имя группы
                {
                    String name = readString();
                    group.setName(name);
                    // The prefix test ignores case, so "keyframe01" also switches the group to the
                    // shared-vertex path and marks the scene as having key frames.
                    if (name.length() >= 8 && name.substring(0, 8).equalsIgnoreCase("KeyFrame"))
                    {
                        noTextures = true;
                        scene.hasKeyFrames = true;
                    }
                    else
                    {
                        noTextures = false;
                    }
                    break;
                }

                case 0x4D455348:        // MESH
                    mesh = readMesh(chunkLength, smoothingAngle, mirrored, mirrorAxes);
                    group.addObject(mesh);
                    break;

                case 0x56495349:       // VISI
                    visible = readInt();
                    break;

                case 0x41584953:    // AXIS: оси отражения
                    mirrorAxes = readInt();
                    break;

                case 0x4D495252:    // MIRR: признак отражения
                    mirrored = readInt();
                    break;

                case 0x534D414E:   // SMAN: угол сглаживания
                    smoothingAngle = readFloat();
                    break;

                default:
                    skipBytes(chunkLength - 8);
                    break;

            }
        }

        if (visible != 0)
        {
            group.setVisible(true);
        }
        else
        {
            group.setVisible(false);
        }
    }

    /**
     * Reads two floats per vertex in vertex order; the count comes from the vertex array, not from
     * the subchunk length.
     */
    private void readUVs(Vertex[] vertex) throws Exception
    {
        int a;
        if (vertex == null)
        {
            return;
        }
        for (a = 0; a < vertex.length; a++)
        {
            vertex[a].uCoords = new float[1];
            vertex[a].uCoords[0] = readFloat();
            vertex[a].vCoords = new float[1];
            vertex[a].vCoords[0] = readFloat();
        }

    }

    private Vertex[] readVertices(int chunkLength) throws Exception
    {
        int a, b;

        // Payload after the 8-byte header holds three floats per vertex; a length of 128 gives
        // (128 - 8) / 12 = 10 vertices.
        b = (chunkLength - 8) / 12;    // деление = округление с недостатком

        Vertex[] v = new Vertex[b];

        for (a = 0; a < b; a++)
        {
            v[a] = new Vertex();
            v[a].posX = readFloat();
            v[a].posY = readFloat();
            v[a].posZ = readFloat();
        }

        return v;
    }

    /**
     * Reinterprets the big-endian int's bits as an IEEE float.
     */
    private float readFloat() throws IOException {

        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reads one byte, decrypts it with the key for the current position and counts it.
     */
    private int readByte() throws IOException {

        int in = zipIn.read();
        in = decryptModelByte(in);
        bytesRead++;

        return in;
    }

    /**
     * Each byte is decrypted before bytesRead advances, so byte k of the entry uses key position k
     * mod 256; bytes are big-endian, so 00 00 01 02 gives 258.
     */
    private int readInt() throws IOException {

        int in1 = zipIn.read();
        in1 = decryptModelByte(in1);
        bytesRead++;
        int in2 = zipIn.read();
        in2 = decryptModelByte(in2);
        bytesRead++;
        int in3 = zipIn.read();
        in3 = decryptModelByte(in3);
        bytesRead++;
        int in4 = zipIn.read();
        in4 = decryptModelByte(in4);
        bytesRead++;

        return (in1 << 24) | (in2 << 16) | (in3 << 8) | in4;
    }

    /**
     * Reads a zero-terminated ASCII string; the terminator is consumed but not included. A string
     * of 256 or more bytes before the terminator throws ArrayIndexOutOfBoundsException, which load
     * catches and turns into a null result.
     */
    private String readString() throws IOException {
        String result;

        byte[] buffer = new byte[256];

        int i = 0;
        for (i = 0; ; i++)
        {
            buffer[i] = (byte) readByte();
            if (buffer[i] == 0)
            {
                break;
            }
        }

        try
        {
            result = new String(buffer, 0, i, "ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            result = null;
        }

        return result;
    }

    /**
     * Skipped bytes are not decrypted, but the counter still advances by n, so later bytes keep
     * the key position that matches their offset.
     */
    private void skipBytes(int n) throws IOException
    {
        bytesRead += n;

        zipIn.skip(n);
    }
}
