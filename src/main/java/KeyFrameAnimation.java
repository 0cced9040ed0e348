/*
 * Turns root children named as keyframes into a looping vertex animation. The constructor scans
 * the root's children and takes out each one whose name starts with KeyFrame. It sorts them by
 * frame number and builds one blended node, a copy of the first keyframe's materials with fresh
 * vertices, which it adds to the root in their place. Each call to update advances progress by
 * wall-clock time and steps to the next keyframe when progress passes one. It then writes the
 * blend of the current and following keyframe into that node, wrapping from the last back to the
 * first.
 */
import java.util.StringTokenizer;
import java.util.Vector;

import veldavel.lower.Color2;
import veldavel.lower.Material;
import veldavel.lower.TriangleMesh;
import veldavel.lower.Vertex;
import veldavel.upper.SceneNode;
import veldavel.upper.SceneStats;

/* Animation using keyframes */
public class KeyFrameAnimation {
	SceneStats stats;
	int frameCount;
	int currentFrame;
	/**
	 * Fraction of the way from the current keyframe to the next one.
	 */
	float frameProgress;
	KeyFrame[] keyFrames;
	SceneNode blended;
	/**
	 * Stays -1 until the first update, which then starts timing from that moment instead of from
	 * zero.
	 */
	long lastTime = -1;

	public KeyFrameAnimation(SceneStats stats) {
		this.stats = stats;
		this.currentFrame = 0;
		this.frameProgress = 0;
		loadKeyFrames();
	}

	/* Scan for keyframes */
	private void loadKeyFrames() {
		Vector keyFrames = new Vector();
		/* Go through the children looking for keyframe markers */
		SceneNode sceneNode = stats.getRoot();
		SceneNode[] children = sceneNode.getChildren();
		for (int i = 0; i < children.length; i++) {
			String name = children[i].getName();
			if (name.length() >= 8) {
				if (name.substring(0, 8).equalsIgnoreCase("KeyFrame")) {
					// Names look like KeyFrame12_500: the first token is KeyFrame plus the frame
					// number and the second is the time, so this gives frame 12 with time 500.
					StringTokenizer st = new StringTokenizer(name, " \t\n\r\f_");
					String frameString = st.nextToken();
					int frame = Integer.parseInt(frameString.substring(8, frameString.length()));
					String timeString = st.nextToken();
					float time = Float.parseFloat(timeString);
					keyFrames.addElement(new KeyFrame(children[i], frame,
							time));
					sceneNode.removeChild(children[i]);
				}
			}
		}
		/* Place them into frame order */
		frameCount = keyFrames.size();
		this.keyFrames = new KeyFrame[keyFrames.size()];
		// Sorted ascending by frame number, so the order of the children in the scene does not
		// matter.
		keyFrames.sort((first, second) -> ((KeyFrame) first).index - ((KeyFrame) second).index);
		keyFrames.copyInto(this.keyFrames);
		buildBlended();
		stats.getRoot().addChild(blended);
	}

	private void buildBlended() {
		if (frameCount == 0) {
			return;
		}
		/* Initialise a blended node */
		blended = new SceneNode();
		// Only the first keyframe sets the layout; the other keyframes must match its mesh and
		// vertex counts for interpolate.
		TriangleMesh[] baseMeshes = keyFrames[0].node.getObjects();
		for (int i = 0; i < baseMeshes.length; i++) {
			Material baseMaterial = (Material) baseMeshes[i];
			Material blendedMaterial = new Material();
			Color2 color = baseMaterial.getAmbient();
			blendedMaterial.setAmbient(color.red, color.green, color.blue);
			color = baseMaterial.getDiffuse();
			blendedMaterial.setDiffuse(color.red, color.green, color.blue,
					color.alpha);
			color = baseMaterial.getSpecular();
			blendedMaterial.setSpecular(color.red, color.green, color.blue,
					color.alpha);
			color = baseMaterial.getEmissive();
			blendedMaterial.setEmissive(color.red, color.green, color.blue);
			blendedMaterial.setShininess(baseMaterial.getShininess());
			blendedMaterial.setTranslucent(baseMaterial.isTranslucent());
			blendedMaterial.colorRed = baseMaterial.colorRed;
			blendedMaterial.colorGreen = baseMaterial.colorGreen;
			blendedMaterial.colorBlue = baseMaterial.colorBlue;
			Vertex[] baseVertices = baseMaterial.getVertices();
			Vertex baseVertex;
			Vertex blendedVertices[] = new Vertex[baseVertices.length];
			for (int j = 0; j < blendedVertices.length; j++) {
				// New vertices, so interpolation never writes into a keyframe's own; only colors
				// are taken over here, and positions and normals are filled by interpolate.
				Vertex blendedVertex = new Vertex();
				baseVertex = baseVertices[j];
				blendedVertex.color = baseVertex.color;
				blendedVertex.specularColor = baseVertex.specularColor;
				blendedVertices[j] = blendedVertex;
			}
			blendedMaterial.setMesh(blendedVertices, baseMaterial.getIndices());
			/* Duplicate samplers and their parameters 1 to 6 */
			for (int channel = 0; channel < 3; channel++) {
				if (baseMaterial.getSampler(channel) != null) {
					blendedMaterial.setSampler(channel, baseMaterial.getSampler(channel));
					blendedMaterial.setChannelParam(channel, 1, baseMaterial.getChannelParam(channel, 1));
					blendedMaterial.setChannelParam(channel, 2, baseMaterial.getChannelParam(channel, 2));
					blendedMaterial.setChannelParam(channel, 3, baseMaterial.getChannelParam(channel, 3));
					blendedMaterial.setChannelParam(channel, 4, baseMaterial.getChannelParam(channel, 4));
					blendedMaterial.setChannelParam(channel, 5, baseMaterial.getChannelParam(channel, 5));
					blendedMaterial.setChannelParam(channel, 6, baseMaterial.getChannelParam(channel, 6));
				}
			}
			for (int j = 0; j < blendedVertices.length; j++) {
				baseVertex = baseVertices[j];
				// Texture coordinates are copied element by element, so each blended vertex gets
				// arrays of its own.
				if (baseVertex.uCoords != null) {
					blendedVertices[j].uCoords = new float[baseVertex.uCoords.length];
					for (int k = 0; k < baseVertex.uCoords.length; k++) {
						blendedVertices[j].uCoords[k] = baseVertex.uCoords[k];
					}
				}
				if (baseVertex.vCoords != null) {
					blendedVertices[j].vCoords = new float[baseVertex.vCoords.length];
					for (int k = 0; k < baseVertex.vCoords.length; k++) {
						blendedVertices[j].vCoords[k] = baseVertex.vCoords[k];
					}
				}
			}
			blended.addObject(blendedMaterial);
		}
	}
	
	public void update() {
		if (frameCount == 0) {
			return;
		}
		if (lastTime < 0) {
			lastTime = System.currentTimeMillis();
		}
		long t = System.currentTimeMillis();
		// E.g. a time of 500 and 50 ms since the last call adds 0.1.
		frameProgress += (t - lastTime) / keyFrames[currentFrame].time;
		lastTime = t;
		// Past 1 the next keyframe becomes current; a leftover below 2, e.g. 1.3, carries over as
		// 0.3, while 2 or more restarts the segment at 0 instead of skipping frames.
		if (frameProgress > 1) {
			currentFrame++;
			if (currentFrame >= frameCount) {
				currentFrame = 0;
			}
			if (frameProgress < 2) {
				frameProgress -= 1;
			} else {
				frameProgress = 0;
			}
		}
		// The next keyframe wraps to 0, so 3 frames blend 0-1, 1-2, 2-0, and a single frame blends
		// with itself.
		int nextFrame = currentFrame + 1;
		if (nextFrame >= frameCount) {
			nextFrame = 0;
		}
		keyFrames[currentFrame].interpolate(keyFrames[nextFrame].node,
				frameProgress, blended);
	}
	
}
