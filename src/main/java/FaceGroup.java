/**
 * Holds a count and an array of indices, with no behaviour.
 */
class FaceGroup {
	int count;
	int[] indices;
}
