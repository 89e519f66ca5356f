package t;

import x.Xvector;

/**
 * This interface provides the model data required by the Terrain's algorithms.
 */
public interface Tmodel {
	/** Get the height (map level) at given terrain coordinates. */
	public int tZget(int x,int y);

	/** Get the texture layer index at given terrain coordinates. */
	public int tTget(int x,int y);

	/**
	 * Get the light value at given terrain coordinates, used as the grey
	 * level of the vertex colors.
	 */
	public int tIget(int x,int y);

	/** Do a terrain line intersection test between two given points. */
	public boolean tLineIntersect(int x0, int y0, int x1, int y1, int z, int[] rv);

	/** Get the height at a real coordinate. */
	public float tZgetf(float x, float z);

	/** Get the height at a real coordinate, with a normal vector in n. */
	public float tZgetf(float x, float z, Xvector n);

	/** Set up the textures of the given terrain. */
	public void textureSet(Terrain t, int TN);
}
