/*
 * Holds one keyframe, a scene node with its frame number and a time, and blends its meshes toward
 * another node's. interpolate walks the meshes of this node, the next node and the blended node
 * side by side by index. It writes interpolated positions and renormalized normals into the
 * blended node's vertices, so all three nodes need the same mesh count and vertex count per mesh.
 */
import veldavel.lower.TriangleMesh;
import veldavel.lower.Vertex;
import veldavel.upper.SceneNode;

public class KeyFrame {
	SceneNode node;
	int index;
	/**
	 * Milliseconds this keyframe lasts; KeyFrameAnimation.update divides elapsed milliseconds by
	 * it.
	 */
	float time;

	public KeyFrame(SceneNode node, int index, float time) {
		this.node = node;
		this.index = index;
		this.time = time;
	}

	/* Interpolate between this keyframe and another */
	public void interpolate(SceneNode nextKeyFrame, float t, SceneNode blended) {
		TriangleMesh[] baseMeshes = this.node.getObjects();
		TriangleMesh[] nextMeshes = nextKeyFrame.getObjects();
		TriangleMesh[] blendedMeshes = blended.getObjects();
		for (int i = 0, imax = baseMeshes.length; i < imax; i++) {
			Vertex[] baseVertices = baseMeshes[i].getVertices();
			Vertex[] nextVertices = nextMeshes[i].getVertices();
			Vertex[] blendedVertices = blendedMeshes[i].getVertices();
			for (int j = 0, jmax = baseVertices.length; j < jmax; j++) {
				// With t = 0 the base position comes out, with t = 1 the next one; e.g. base 2,
				// next 6, t = 0.25 gives 3.
				blendedVertices[j].posX = baseVertices[j].posX
						+ t * (nextVertices[j].posX - baseVertices[j].posX);
				blendedVertices[j].posY = baseVertices[j].posY
						+ t * (nextVertices[j].posY - baseVertices[j].posY);
				blendedVertices[j].posZ = baseVertices[j].posZ
						+ t * (nextVertices[j].posZ - baseVertices[j].posZ);
				float normalX = baseVertices[j].normX
						+ t * (nextVertices[j].normX - baseVertices[j].normX);
				float normalY = baseVertices[j].normY
						+ t * (nextVertices[j].normY - baseVertices[j].normY);
				float normalZ = baseVertices[j].normZ
						+ t * (nextVertices[j].normZ - baseVertices[j].normZ);
				// Blending two unit normals gives a shorter vector, e.g. (1,0,0) and (0,1,0) at t
				// = 0.5 give (0.5,0.5,0), length about 0.707, so it is rescaled to unit length.
				float normalInvMag = 1 / (float) Math.sqrt(normalX * normalX
						+ normalY * normalY + normalZ * normalZ);
				blendedVertices[j].normX = normalX * normalInvMag;
				blendedVertices[j].normY = normalY * normalInvMag;
				blendedVertices[j].normZ = normalZ * normalInvMag;
			}
		}
	}

}
