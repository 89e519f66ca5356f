/*
 * Declares the platform services the shared code calls, as signatures alone. They cover audio
 * Player handling, file reads and writes, resource streams, image decoding into Image2D, mesh
 * disposal, a render pass taking a camera, a background and per-mesh vertex, index, appearance and
 * transform, plus time, URL and wait hooks.
 */
package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

/** Platform specific functions */
public interface Xsys
{
	public void xAds(boolean upOrDown);

	public Player xAudioCreate(String filename);

	public boolean xAudioIsPlaying(Player p);

	public void xAudioRelease(Player p);

	public void xAudioSeek(Player p, int pos);

	public void xAudioStart(Player p);

	public void xAudioStop(Player p);

	public void xExited();

	public boolean xFileRead(String filename, byte[] data);

	public boolean xFileWrite(String filename, byte[] data);

	public void xImageDecode(Image2D im, byte[] data);

	public void xImageRgba(Image2D im, byte[] data, int bg, int format);

	/**
	 * Xsprites.del calls this after it has removed the mesh from its group.
	 */
	public void xMeshDelete(Xmesh mesh);

	public void xRenderBegin();

	public void xRenderCamera(Camera camera);

	public void xRenderClear(Background bg);

	public void xRenderEnd();

	public void xRenderMesh(VertexBuffer vb, IndexBuffer tsa, Appearance ap, Transform t);

	/**
	 * Xsprites.open treats a null return as a missing resource and loads no table.
	 */
	public InputStream xResOpen(String filename);

	/** time in milliseconds */
	public long xTimeMs();

	public void xUrlShow(String url);

	public void xWait(int delay);

}
