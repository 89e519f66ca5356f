package altaria.microedition.m3g;

// holds what a file sets; nothing in the game animates
public class AnimationTrack extends Object3D {
	KeyframeSequence m_keyframe;
	AnimationController m_controller;
	int m_propertyId;
}
