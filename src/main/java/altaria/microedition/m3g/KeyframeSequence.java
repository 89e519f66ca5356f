package altaria.microedition.m3g;

// holds what a file sets; nothing in the game animates
public class KeyframeSequence extends Object3D {
	int m_interpolation, m_repeatMode;
	int m_duration, m_validRangeFirst, m_validRangeLast;
	int m_componentCount, m_keyframeCount;
	/** each keyframe's time followed by its components */
	float[] m_v;
}
