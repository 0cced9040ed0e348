/*
 * Holds one material's surface values and the names of its color, bump, alpha and environment
 * maps, with the samplers and image loaded for them.
 */
import java.awt.Image;

import veldavel.lower.HeightMap;
import veldavel.lower.MipmapSampler;

public class ModelPart {
	String name;
	float ambient;
	float red;
	float green;
	float blue;
	float diffuse;
	float specular;
	float envMapLevel;
	float alpha;
	float luminosity;
	String colorMapName;
	String bumpMapName;
	String alphaMapName;
	String envMapName;
	float shininess;
	MipmapSampler colorMap;
	MipmapSampler alphaMap;
	HeightMap bumpMap;
	MipmapSampler envMap;
	Image envImage; 
}
