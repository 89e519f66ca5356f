/*
 * Loads a resource into an array of 3D scene objects. If the first byte is 0x89 or 0xff, the
 * resource is decoded as a single image; if it is 0xAB, it is read as a binary scene file. Scene
 * data is read section by section into a byte buffer, and each object record is decoded by read
 * helpers that advance one shared cursor over that buffer. Objects get consecutive indices in a
 * static table as they are created, and references in later records are resolved through that
 * table, marking each target as referenced. Only objects that nothing referenced are returned, as
 * the roots of the loaded graph, and since all working state is static, one load must finish
 * before another starts.
 */
package altaria.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

import x.X;

public class Loader {
	/**
	 * Index table of loaded objects; index 0 stands for a null reference and is never filled.
	 */
	static Object3D[] m_objects;
	/**
	 * Index the next created object will take; reset to 1 at the start of each scene load.
	 */
	static int m_oi;
	/**
	 * Parallel to m_objects: set to true once any record refers to that index, which keeps that
	 * object out of the returned roots.
	 */
	static boolean[] m_oref;
	/**
	 * Bytes of the current section after any decompression; set to null once all sections are
	 * read.
	 */
	static byte[] m_ba;
	/**
	 * Read cursor into m_ba shared by every read helper except readInt(InputStream).
	 */
	static int m_bi;

	static final boolean TRACE = false;
	/**
	 * Starting capacity of the index tables; objectsAdd doubles them when they fill up.
	 */
	static final int OMAX = 200;

	static private void extent(VertexBuffer vb) {
	}

	/**
	 * Resolves a stored reference; index 0 returns null without marking anything as referenced.
	 */
	private static Object3D getObject(int i) {
		if (i == 0)
			return null;

		m_oref[i] = true;

		return m_objects[i];
	}

	public static Object3D[] load(String res) throws IOException {
		InputStream ins = X.m_sys.xResOpen(res);

		if (ins == null)
			return null;

		// The consumed first byte is passed to loadImage so the image data can be rebuilt whole.
		int firstByte = ins.read();
		if ((firstByte == 0x89) || (firstByte == 0xff)) {
			Object3D[] image = loadImage(ins, firstByte);
			ins.close();
			return image;
		} else if (firstByte != 0xAB) {
			ins.close();
			return null;
		}

		m_objects = new Object3D[OMAX];
		m_oref = new boolean[OMAX];
		m_oi = 1;

		// Skips the remaining 11 bytes of the 12-byte file identifier; only its first byte is
		// checked.
		int i = 1;
		while (i < 12) {
			ins.read();
			i++;
		}

		for (;;) {
			int compressionScheme = ins.read();
			if (compressionScheme == -1)
				break;

			// Both lengths are 32-bit little-endian values read straight from the stream.
			int totalSectionLength = readInt(ins);

			int uncompressedLength = readInt(ins);

			m_ba = new byte[uncompressedLength];
			m_bi = 0;

			if (compressionScheme == 0) {
				X.xReadFully(ins, m_ba, 0, uncompressedLength);
			} else if (compressionScheme == 1) {
				int decompressedLength = 0;
				// The section length counts the scheme byte, both length fields and the trailing
				// checksum (1 + 4 + 4 + 4 = 13 bytes), so a section length of 113 leaves 100
				// compressed bytes.
				int compressedLength = totalSectionLength - 13;

				byte[] ba = new byte[compressedLength];
				X.xReadFully(ins, ba, 0, compressedLength);

				Inflater decompresser = new Inflater();
				decompresser.setInput(ba, 0, compressedLength);

				// Any exception from inflate is swallowed, leaving decompressedLength at 0, so the
				// length check below throws unless the expected length is also 0.
				try {
					decompressedLength = decompresser.inflate(m_ba);
				} catch (Exception ex) {
				}

				decompresser.end();

				if (decompressedLength != uncompressedLength)
					throw new IOException("Unable to decompress data.");
			} else {
				throw new IOException("Unknown compression scheme.");
			}

			// The checksum is consumed but not verified.
			readInt(ins); // CRC32

			m_bi = 0;
			while (m_bi < uncompressedLength) {
				int type = readByte();
				int length = readInt();

				// Offset where the next record starts; restoring m_bi to it after the switch skips
				// any trailing bytes a case did not read.
				int next = m_bi + length;

				switch (type) {
				// The header record claims index 1 without storing an object, so the first real
				// object gets index 2.
				case 0x00:
					m_oi++;
					break;

				// Each case must advance m_oi exactly once, because references in later records
				// depend on the order of the indices.
				case 0x01: {
					AnimationController x = new AnimationController();
					loadObject3D(x);
					objectsAdd(x);

					x.m_speed = readFloat();
					x.m_weight = readFloat();
					x.m_activeIntervalStart = readInt();
					x.m_activeIntervalEnd = readInt();
					x.m_referenceSequenceTime = readFloat();
					x.m_referenceWorldTime = readInt();
				}
					break;
				case 0x02: {
					AnimationTrack x = new AnimationTrack();
					loadObject3D(x);
					objectsAdd(x);

					x.m_keyframe = (KeyframeSequence) readObj();
					x.m_controller = (AnimationController) readObj();
					x.m_propertyId = readInt();
				}
					break;
				case 0x03: {
					Appearance x = new Appearance();
					loadObject3D(x);

					x.setLayer(readByte());
					x.setCompositingMode((CompositingMode) readObj());
					x.setFog((Fog) readObj());
					x.setPolygonMode((PolygonMode) readObj());
					x.setMaterial((Material) readObj());

					// One texture reference is read per texture unit and set at units 0 to n-1.
					int n = readInt();
					for (i = 0; i < n; i++)
						x.setTexture(i, (Texture2D) readObj());

					objectsAdd(x);
				}
					break;
				case 0x04: {
					Background x = new Background();
					loadObject3D(x);

					x.setColor(readRgba());
					x.setImage((Image2D) readObj());
					x.setImageMode(readByte(), readByte());

					int crop_x = readInt();
					int crop_y = readInt();
					int crop_width = readInt();
					int crop_height = readInt();
					x.setCrop(crop_x, crop_y, crop_width, crop_height);

					x.setDepthClearEnable(readBoolean());
					x.setColorClearEnable(readBoolean());

					objectsAdd(x);
				}
					break;
				case 0x05: {
					Camera x = new Camera();
					loadNode(x);

					int projection = readByte();
					// 0x30 selects a generic 4x4 projection matrix; any other value is read as
					// four perspective floats.
					if (projection == 0x30) {
						Transform t = new Transform();
						t.set(readMatrix());
						x.setGeneric(t);
					} else {
						float fovy = readFloat();
						float aspect = readFloat();
						float neard = readFloat();
						float fard = readFloat();

						x.setPerspective(fovy, aspect, neard, fard);
					}

					objectsAdd(x);
				}
					break;
				case 0x06: {
					CompositingMode x = new CompositingMode();
					loadObject3D(x);

					x.setDepthTestEnable(readBoolean());
					x.setDepthWriteEnable(readBoolean());
					x.setColorWriteEnable(readBoolean());
					x.setAlphaWriteEnable(readBoolean());
					x.setBlending(readByte());
					// The stored threshold byte is scaled into 0..1, so 128 gives about 0.502.
					x.setAlphaThreshold(readByte() / 255.0f);

					float factor = readFloat();
					float units = readFloat();
					x.setDepthOffset(factor, units);

					objectsAdd(x);
				}
					break;
				case 0x08: {
					PolygonMode x = new PolygonMode();
					loadObject3D(x);

					x.setCulling(readByte());
					x.setShading(readByte());
					x.setWinding(readByte());
					x.setTwoSidedLightingEnable(readBoolean());
					x.setLocalCameraLightingEnable(readBoolean());
					x.setPerspectiveCorrectionEnable(readBoolean());

					objectsAdd(x);
				}
					break;
				case 0x09: {
					Group x = new Group();
					loadGroup(x);
					objectsAdd(x);
				}
					break;
				case 0x0A: {
					Image2D x = new Image2D();
					loadObject3D(x);

					int format = readByte();
					boolean mutable = readBoolean();
					int ww = readInt();
					int hh = readInt();

					// An immutable image carries a palette and pixel data, while a mutable one
					// carries only its format and size and is created empty.
					if (!mutable) {
						int paletteLen = readInt();
						if (paletteLen > 0) {
							byte[] pba = new byte[paletteLen];
							readFully(pba);
						}

						int pixelLen = readInt();
						byte[] pb = new byte[pixelLen];
						readFully(pb);

						// paletted images are skipped
						if (paletteLen <= 0)
							x.create(format, ww, hh, pb);
					} else {
						x.create(format, ww, hh);
					}

					objectsAdd(x);
				}
					break;
				case 0x0B: {
					TriangleStripArray x = new TriangleStripArray();
					loadObject3D(x);

					// Values 0x00, 0x01 and 0x02 give a start index, stored as 32, 8 or 16 bits,
					// for consecutive implicit indices; 0x80, 0x81 and 0x82 give an explicit index
					// list in those same widths; any other value leaves indices null and the
					// offset at 0.
					int bitWidth = readByte();

					int[] indices = null;
					int offset = 0;
					if (bitWidth == 0x00)
						offset = readInt();
					else if (bitWidth == 0x01)
						offset = readByte();
					else if (bitWidth == 0x02)
						offset = readShort();
					else if (bitWidth == 0x80) {
						int n = readInt();
						indices = new int[n];
						for (i = 0; i < n; i++)
							indices[i] = readInt();
					} else if (bitWidth == 0x81) {
						int n = readInt();
						indices = new int[n];
						for (i = 0; i < n; i++)
							indices[i] = readByte();
					} else if (bitWidth == 0x82) {
						int n = readInt();
						indices = new int[n];
						for (i = 0; i < n; i++)
							indices[i] = readShort();
					}

					int m = readInt();
					int[] stripLengths = new int[m];
					for (i = 0; i < m; i++)
						stripLengths[i] = readInt();

					// Implicit indices pass the start offset cast to short with no list, while
					// explicit lists always start at 0.
					if (indices == null)
						x.create((short) offset, null, stripLengths);
					else
						x.create((short) 0, indices, stripLengths);

					objectsAdd(x);
				}
					break;
				case 0x0C: {
					Light x = new Light();
					loadNode(x);

					float constant = readFloat();
					float linear = readFloat();
					float quadratic = readFloat();
					x.setAttenuation(constant, linear, quadratic);

					x.setColor(readRgb());
					x.setMode(readByte());
					x.setIntensity(readFloat());
					x.setSpotAngle(readFloat());
					x.setSpotExponent(readFloat());

					objectsAdd(x);
				}
					break;
				case 0x0D: {
					Material x = new Material();
					loadObject3D(x);

					// readRgb forces full alpha, so only the diffuse colour keeps the stored
					// alpha.
					x.setColor(Material.AMBIENT, readRgb());
					x.setColor(Material.DIFFUSE, readRgba());
					x.setColor(Material.EMISSIVE, readRgb());
					readRgb(); // specular, ignored

					readFloat(); // shininess, ignored
					// -1 is 0xffffffff, so specular becomes white with full alpha, and the stored
					// specular and shininess never reach the material.
					x.setColor(Material.SPECULAR, -1);
					x.setShininess(10);

					readBoolean(); // vertex color tracking, ignored

					objectsAdd(x);
				}
					break;
				case 0x0E: {
					Mesh x = new Mesh();
					loadMesh(x);
					objectsAdd(x);
				}
					break;
				case 0x10: {
					SkinnedMesh mesh = new SkinnedMesh();
					loadMesh(mesh);
					objectsAdd(mesh);

					Group skeleton = (Group) readObj();
					mesh.m_skeleton = skeleton;

					// The skeleton is rendered once with an alpha of 1 and then skeletonized,
					// before any bone is attached through addTransform.
					skeleton.render(skeleton.cat(null), 1.0f);
					skeleton.skeletonize();

					int n = readInt();
					for (i = 0; i < n; i++) {
						Node bone = (Node) readObj();
						int firstVertex = readInt();
						int vertexCount = readInt();
						int weight = readInt();

						mesh.addTransform(bone, weight, firstVertex, vertexCount);
					}
				}
					break;
				case 0x11: {
					Texture2D x = new Texture2D();
					loadTransformable(x);

					x.setImage((Image2D) readObj());
					x.setBlendColor(readRgb());
					x.setBlending(readByte());

					int wrapS = readByte();
					int wrapT = readByte();
					x.setWrapping(wrapS, wrapT);

					// stored filters are ignored
					readByte();
					readByte();

					// Every texture gets this same filter pair, whatever the stored values are.
					x.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);

					objectsAdd(x);
				}
					break;
				case 0x13:
					loadKeyframe();
					break;
				case 0x14: {
					VertexArray x = new VertexArray();
					loadObject3D(x);

					// Component size is in bytes: 1 reads single bytes, and any other value reads
					// 16-bit little-endian values.
					int componentSize = readByte(); // bitWidth
					int component = readByte(); // component
					int encoding = readByte();
					int n = readShort(); // count
					x.create(n, component, componentSize);

					if (componentSize != 1) {
						int j = n * component;
						short[] sa = new short[j];
						// Local copies of the buffer and cursor are used in the loop, and m_bi is
						// written back afterwards.
						int ba_i = m_bi;
						byte[] ba = m_ba;

						// Each value is the low byte plus the sign-extended high byte, so the
						// bytes 0x34 0x12 give 0x1234 and 0xFF 0xFF give -1.
						for (i = 0; i < j; i++)
							sa[i] = (short) ((ba[ba_i++] & 0xFF) + (ba[ba_i++] << 8));

						m_bi = ba_i;
						// Encoding 1 stores deltas: each component adds the same component of the
						// previous vertex, so with 3 components sa[3] += sa[0], then sa[6] += the
						// already summed sa[3].
						if (encoding == 1)
							for (i = component; i < j; i++)
								sa[i] += sa[i - component];

						x.set(0, n, sa);
					} else {
						int j = n * component;
						byte[] ba = new byte[j];
						readFully(ba);

						// Same delta decoding on bytes, which wrap around on overflow.
						if (encoding == 1)
							for (i = component; i < j; i++)
								ba[i] += ba[i - component];

						x.set(0, n, ba);
					}

					objectsAdd(x);
				}
					break;
				case 0x15: {
					VertexBuffer x = new VertexBuffer();
					loadObject3D(x);

					int defaultColor = readInt();

					VertexArray positions = (VertexArray) readObj();

					float scbX = readFloat();
					float scbY = readFloat();
					float scbZ = readFloat();
					float scbW = readFloat();

					// The fourth float is passed as the scale, and the first three form the bias.
					float[] bias = new float[] { scbX, scbY, scbZ };

					x.setPositions(positions, scbW, bias);

					VertexArray normals = (VertexArray) readObj();
					x.setNormals(normals);

					VertexArray colors = (VertexArray) readObj();
					x.setColors(colors);

					int texCoordArrayCount = readInt();
					for (i = 0; i < texCoordArrayCount; i++) {
						VertexArray p = (VertexArray) readObj();

						scbX = readFloat();
						scbY = readFloat();
						scbZ = readFloat();
						scbW = readFloat();

						bias = new float[] { scbX, scbY, scbZ };

						x.setTexCoords(i, p, scbW, bias);
					}

					xMeshFix(x);

					objectsAdd(x);
				}
					break;
				case 0x16: {
					World x = new World();
					// The World is added before loadGroup reads its fields; the index is the same
					// either way, since nothing else is added in between.
					objectsAdd(x);
					loadGroup(x);

					x.setActiveCamera((Camera) readObj());
					x.setBackground((Background) readObj());
				}
					break;
				case 0xff: {
					// External image record: a zero-terminated file name is loaded as an Image2D.
					String filename = readString();
					Image2D x = X.xLoadImage(filename);
					objectsAdd(x);
				}
					break;
				default:
					// an object of a type not read here still takes its index
					objectsAdd(null);
					break;
				}

				m_bi = next;
			}

		}

		m_ba = null;
		ins.close();

		// Counts the non-null objects that no record referenced; these are the roots.
		int count = 0;
		i = 1;
		while (i < m_oi) {
			if (m_objects[i] != null)
				if (m_oref[i] == false)
					count++;
			i++;
		}

		Object3D[] objects = new Object3D[count];

		count = 0;
		// Roots are returned in reverse index order, last created first.
		i = m_oi - 1;
		while (i != 0) {
			Object3D x = m_objects[i];
			if (x != null)
				if (m_oref[i] == false)
					objects[count++] = x;
			i--;
		}

		// Drops the object table; m_oref is left as it is.
		m_objects = null;

		return objects;
	}

	private static void loadGroup(Group x) {
		loadNode(x);

		// Null child references are skipped rather than added.
		int n = readInt();
		for (int i = 0; i < n; i++) {
			Object3D child = readObj();
			if (child != null)
				x.addChild((Node) child);
		}
	}

	public static Object3D[] loadImage(InputStream ins, int firstByte) throws IOException {
		// The rest of the stream is sized with available(), so the image is complete only if the
		// stream reports all remaining bytes.
		int n = ins.available();
		byte[] ba = new byte[n + 1];
		ba[0] = (byte) firstByte;
		X.xReadFully(ins, ba, 1, n);

		Object3D[] result = new Object3D[1];
		Image2D img = new Image2D();
		X.m_sys.xImageDecode(img, ba);
		result[0] = img;
		return result;
	}

	private static void loadKeyframe() {
		KeyframeSequence x = new KeyframeSequence();
		loadObject3D(x);
		objectsAdd(x);

		int interpolation = readByte();
		int repeatMode = readByte();
		int encoding = readByte();

		int duration = readInt();
		int validRangeFirst = readInt();
		int validRangeLast = readInt();
		int componentCount = readInt();
		int keyframeCount = readInt();

		x.m_componentCount = componentCount;
		x.m_keyframeCount = keyframeCount;
		x.m_validRangeFirst = validRangeFirst;
		x.m_validRangeLast = validRangeLast;
		x.m_duration = duration;
		x.m_repeatMode = repeatMode;
		x.m_interpolation = interpolation;

		// each keyframe holds its time followed by componentCount values
		float[] v = new float[keyframeCount * (componentCount + 1)];
		// With 2 keyframes of 3 components, v holds 8 floats: t0, a, b, c, t1, a, b, c.
		int vi = 0;

		x.m_v = v;

		// Only encoding 0 (raw floats) is decoded; for any other encoding, v stays all zeros and
		// the data is skipped by the caller's jump to the record end.
		if (encoding == 0) {
			int si = 0;
			while (si < keyframeCount) {
				int time = readInt();
				v[vi++] = time;

				int i = 0;
				while (i < componentCount) {
					float vectorValue = readFloat();
					v[vi++] = vectorValue;
					i++;
				}
				si++;
			}
		}
	}

	private static void loadMesh(Mesh mesh) {
		loadNode(mesh);

		VertexBuffer vertexBuffer = (VertexBuffer) readObj();

		// All submeshes are read, but Mesh.create keeps only the first.
		int n = readInt(); // subMeshCount
		IndexBuffer[] indexBuffers = new IndexBuffer[n];
		Appearance[] appearances = new Appearance[n];

		int i = 0;
		while (i < n) {
			indexBuffers[i] = (IndexBuffer) readObj();
			appearances[i] = (Appearance) readObj();
			i++;
		}

		mesh.create(vertexBuffer, indexBuffers, appearances);
	}

	private static void loadNode(Node x) {
		loadTransformable(x);

		boolean renderingEnable = readBoolean();
		x.setRenderingEnable(renderingEnable);

		boolean pickingEnable = readBoolean();
		x.setPickingEnable(pickingEnable);

		int alphaf = readByte();
		// The alpha byte is scaled into 0..1, so 255 gives 1.0.
		x.setAlphaFactor(alphaf / 255.0f);

		int scope = readInt();
		x.setScope(scope);

		boolean hasAlignment = readBoolean();
		if (hasAlignment) {
			// alignment data is skipped
			readByte();
			readByte();
			readInt();
			readInt();
		}
	}

	private static void loadObject3D(Object3D x) {
		// The user ID comes first, then the animation track references, then the user parameters.
		x.setUserID(readInt());

		int n = readInt();
		int i;
		for (i = 0; i < n; i++)
			x.addAnimationTrack((AnimationTrack) readObj());

		n = readInt();
		// Each user parameter is an ID plus a length-prefixed byte block, read only to advance the
		// cursor.
		for (i = 0; i < n; i++) {
			int ID = readInt();
			int length = readInt();
			byte[] data = new byte[length];
			readFully(data);
		}
	}

	private static void loadTransformable(Transformable x) {
		loadObject3D(x);

		float scale_x;
		float scale_y;
		float scale_z;
		float translation_x;
		float translation_y;
		float translation_z;

		// Components are applied only when they differ from identity, so zero translation, unit
		// scale or a zero angle are never set.
		boolean hascomp = readBoolean();
		if (hascomp) {
			translation_x = readFloat();
			translation_y = readFloat();
			translation_z = readFloat();
			if (translation_x != 0 || translation_y != 0 || translation_z != 0)
				x.setTranslation(translation_x, translation_y, translation_z);

			scale_x = readFloat();
			scale_y = readFloat();
			scale_z = readFloat();
			if (scale_x != 1 || scale_y != 1 || scale_z != 1)
				x.setScale(scale_x, scale_y, scale_z);

			float angle = readFloat();
			float axis_x = readFloat();
			float axis_y = readFloat();
			float axis_z = readFloat();
			if (angle != 0)
				x.setOrientation(angle, axis_x, axis_y, axis_z);
		}

		boolean hasmatrix = readBoolean();
		if (hasmatrix) {
			Transform t = new Transform();
			t.set(readMatrix());
			// The matrix is assigned straight to m_tr rather than through a setter.
			x.m_tr = t;
		}
	}

	private static void objectsAdd(Object3D p) {
		// Grows both tables together by doubling, so at index 200 with the starting size both
		// become 400, and the new m_oref entries start as false.
		if (m_oi >= m_objects.length) {
			m_objects = Arrays.copyOf(m_objects, m_oi * 2);
			m_oref = Arrays.copyOf(m_oref, m_oi * 2);
		}
		m_objects[m_oi++] = p;
	}

	private static boolean readBoolean() {
		return (readByte() == 0x01);
	}

	private static int readByte() {
		// Returns an unsigned value in 0..255.
		return m_ba[m_bi++] & 0xff;
	}

	private static float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	private static void readFully(byte[] ba) {
		System.arraycopy(m_ba, m_bi, ba, 0, ba.length);
		m_bi = m_bi + ba.length;
	}

	private static int readInt(InputStream ins) throws IOException {
		int i1 = ins.read();
		int i2 = ins.read();
		int i3 = ins.read();
		int i4 = ins.read();
		// Little-endian, so the bytes 01 02 03 04 give 0x04030201.
		return (((((i4 << 8) | i3) << 8) | i2) << 8) | i1;
	}

	static final int readInt() {
		byte[] ba = m_ba;
		int i = m_bi;
		int i1 = ba[i++] & 0xff;
		int i2 = ba[i++] & 0xff;
		int i3 = ba[i++] & 0xff;
		int i4 = ba[i++] & 0xff;
		m_bi = i;
		return (((((i4 << 8) | i3) << 8) | i2) << 8) | i1;
	}

	private static float[] readMatrix() {
		float[] a = new float[16];
		for (int i = 0; i < 16; i++)
			a[i] = readFloat();

		return a;
	}

	private static Object3D readObj() {
		return getObject(readInt());
	}

	private static int readRgb() {
		int red = readByte();
		int green = readByte();
		int blue = readByte();
		// Packs the stored R, G, B bytes into an ARGB int with alpha forced to 0xff.
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	private static int readRgba() {
		int red = readByte();
		int green = readByte();
		int blue = readByte();
		int alpha = readByte();
		// Reorders the stored R, G, B, A bytes into ARGB, so 10 20 30 40 gives 0x40102030.
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	private static int readShort() {
		int i = m_bi;
		// The low byte unsigned plus the sign-extended high byte gives a signed 16-bit value, so
		// FF 7F gives 32767 and FF FF gives -1.
		int value = (m_ba[i++] & 0xFF) + (m_ba[i++] << 8);
		m_bi = i;
		return value;
	}

	private static String readString() {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			// Each byte becomes one char directly, and a zero byte ends the string.
			int ch = readByte();
			if (ch == 0)
				return sb.toString();
			sb.append((char) ch);
		}
	}

	public static void xMeshFix(VertexBuffer vb) {
	}
}
