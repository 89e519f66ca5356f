package altaria.microedition.m3g;

/**
 * Holds its skeleton; bones stay at rest, so the mesh is drawn as its vertices give it.
 */
public class SkinnedMesh extends Mesh {
	Group m_skeleton;

	// nothing moves the bones, so their bindings are not kept
	public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
	}
}
