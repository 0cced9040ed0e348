import java.awt.Image;

import veldavel.lower.HeightMap;
import veldavel.lower.MipmapSampler;

public class ModelPart {
	String name;
	float speed;
	float offsetX;
	float offsetY;
	float rotationX;
	float rotationY;
	float rotationZ;
	float scale;
	float opacity;
	float duration;
	String textureName;
	String normalName;
	String diffuseName;
	String specularName;
	float shininess;
	MipmapSampler baseSampler;
	MipmapSampler overlaySampler;
	HeightMap heightMap;
	MipmapSampler detailSampler;
	Image image; 
}
