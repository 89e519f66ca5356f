package altaria.microedition.m3g;

// fog is not drawn: an Appearance only keeps the reference
public class Fog extends Object3D {
}
